/*
 * Draws the trail being recorded by TrackRecorder as one polyline, plus a pin marker for each
 * recorded point of interest, and builds the dialog used to consult, edit or delete such a point.
 * The constructor registers the layer as a recorder listener and builds the line. Each
 * onRecordChanged is posted to the main thread and then does one of three things: it clears the
 * layer while the recorder is idle, rebuilds it with buildMarkers if mLine is null, or otherwise
 * diffs the markers with refreshContents. mLine and mPOIS are shared by these paths, and
 * refreshContents needs both to be non-null, so it only runs after buildMarkers.
 */
package com.fenvelin.displayables;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.DPI;
import com.fenvelin.libs.TrailPoint;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.chrono.TrackRecorderListener;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GLatLngPath;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.main.MapScreen;
import com.fenvelin.parser.PointOfInterest;
import com.sity.R;

import java.util.ArrayList;

public class RecordLayer extends VectorLayer implements TrackRecorderListener
{
	/**
	 * Markers currently shown for recorded points; null after clear until buildMarkers creates a
	 * fresh list.
	 */
	private ArrayList<GMarker> mPOIS = null;
	private GLine mLine;
	private GMap mMap;

	/**
	 * Display the current trackrecorded trail
	 */
	public RecordLayer(GMap map) {
		setName(this.getClass().getName());
		mMap = map;
		
		// Registration happens before buildMarkers; removeListeners undoes it.
		TrackRecorder.getInstance().addListener(this);
		
		buildMarkers();
	}
	
	public void removeListeners() {
		TrackRecorder.getInstance().removeListener(this);
	}
	
	/**
	 * Removes every marker, including the line, and nulls mLine so that the next onRecordChanged
	 * goes through buildMarkers instead of refreshContents.
	 */
	public void clear()
	{
		clearMarkers();
		if (mPOIS != null)
		{
		    for( GMarker m : mPOIS)
                m.remove();
		    mPOIS = null;
		}
		mLine = null;
	}

	
	/**
	 * Rebuilds the whole path from every trail point on each call, then reconciles the point
	 * markers against the recorder's list.
	 */
	public synchronized void refreshContents()
	{
		ArrayList<TrailPoint> record = TrackRecorder.getInstance().getTrailpoints();
		if (record != null) {
			GLatLngPath path = new GLatLngPath();
			int i;
			for (i = 0; i < record.size(); i++) {
				TrailPoint tp = record.get(i);
				// Passes getY then getX, the same argument order used with getLat and getLon for
				// point positions below.
				GLatLng latLng = new GLatLng(tp.getY(), tp.getX());
				path.addPoint(latLng);
			}
			mLine.setPath(path);
			// Works on a clone so entries can be removed without touching the recorder's own list;
			// after the next loop it holds only points that still need a marker.
			ArrayList<PointOfInterest> pois = (ArrayList<PointOfInterest>) TrackRecorder.getInstance().POIS.clone();
			
			if (pois != null) {
				GMarker m;
				for (i = 0; i < mPOIS.size(); i++)
				{
					m = mPOIS.get(i);
					PointOfInterest ref = (PointOfInterest)m.getAttribute("ref");
					if (pois.contains(ref))
						pois.remove(ref);
					else
					{
						removeMarker(m);
						mPOIS.remove(i);
						// Steps back after a removal because the next marker has shifted into slot
						// i. For example, removing at i=2 from five markers moves the old index 3
						// to 2, and i-- then i++ visits 2 again.
						i--;
					}
				}
				
				for (i = 0; i < pois.size(); i++) {
					PointOfInterest poi = pois.get(i);
					m = mMap.getMarkerFactory().newMarker();
					Bitmap markerImage = getSymbol();
					// Stored coordinates are divided by 1e6, so a stored 45500000 becomes 45.5.
					GLatLng pos = new GLatLng(poi.getLat() / 1e6, poi.getLon() / 1e6);
					// Anchor (0.5, 1) places the bottom centre of the pin on the position.
					m.setAnchor(0.5d, 1d);
					m.setPosition(pos);
					m.setZIndex(500);
					m.setIcon(markerImage);
					m.setTitle((String) poi.getName().get(mChosenLanguage));
					String descr = (String) poi.getDesc().get(mChosenLanguage);
					if (descr != null) {
						// Keeps the first 20 characters and appends "...", so a 25-character
						// description becomes 23 characters.
						if (descr.length() > 20)
							descr = descr.substring(0, 20) + "...";
						m.setDescription(descr);
					}
					m.setAttribute("node", poi);
					// The index is taken from the recorder's live list, not from the clone.
					m.setAttribute("nodeIndex",TrackRecorder.getInstance().POIS.indexOf(poi));
					mPOIS.add(m);
	                addMarker(m);
				}
	
			}
		}
	}

	// recorded points keep their name and description under "all"
	private String mChosenLanguage = "all";

	/**
	 * Recreates the line with fixed colours and widths, then lets updateRendering replace them
	 * with preference values before the first refresh.
	 */
	private synchronized void buildMarkers() {
		clear();

		mLine = mMap.getMarkerFactory().newLine();
		mLine.setStrokeColor(0xFFFF0000);
		mLine.setZIndex(280);
		mLine.setStrokeWidth(15);
		mLine.setOutlineWidth(10);
		mLine.setOutlineColor(0xFFFFFFFF);
		addMarker(mLine);
		mPOIS = new ArrayList<GMarker>();

		updateRendering();
		refreshContents();

	}

	public void updateRendering()
	{
		int recordedTrailCenterColor = PreferencesManager.getInstance().getIntForPreference("recorded_trail_center_color", 0xFF0000FF);
		int recordedTrailOutlineColor = PreferencesManager.getInstance().getIntForPreference("recorded_trail_contour_color", 0xFFFFFFFF);
		// The width preference is stored as a string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		int trailWidth = Integer.parseInt(PreferencesManager.getInstance().getStringForPreference("trail_width", "5"));

		// The default "5" gives a 4 dp stroke converted to pixels, with an outline half that size.
		trailWidth--;
		if (mLine != null)
		{
			mLine.setStrokeColor(recordedTrailCenterColor);
			mLine.setOutlineColor(recordedTrailOutlineColor);
			mLine.setStrokeWidth(DPI.toPixels(trailWidth));
			mLine.setOutlineWidth(DPI.toPixels(trailWidth)/2);
		}
	}

	  /**
	   * Only one editor dialog is kept. The button listeners dismiss it through this field, so
	   * they act on whichever dialog was created last.
	   */
	  private AlertDialog menuPOI ;

		/**
		 * Returns the dialog without showing it. The title text is read from the "all" key of the
		 * point's name.
		 */
		public AlertDialog createAlertDialogEditorForPOI(final int index,final PointOfInterest p, final Context context) 
		{
			 if (menuPOI != null)
			 {
				 menuPOI.dismiss();
				 menuPOI = null;
			 }
				
			  AlertDialog.Builder build = new AlertDialog.Builder(context);
			  Button btnEdit = new Button(context);
			  
			  btnEdit.setText(context.getString(R.string.btnEditPOI));
			 
			  TextView nametxt = new TextView(context);
			  
			  nametxt.setText((CharSequence) p.getName().get("all"));
			  nametxt.setTextColor(Color.WHITE);
			  nametxt.setTextSize(20.5f);
			  nametxt.setPadding(10, 0, 0, 10);
			  nametxt.setTypeface(null, Typeface.BOLD);
			  
			  Button btnConsult = new Button(context);
			  
			  
			  btnConsult.setText(context.getString(R.string.btnConsultPOI));
			  
			  Button btnSupp = new Button(context);
			  btnSupp.setText(context.getString(R.string.btnDelete));
			 
				btnSupp.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(context.getString(R.string.warning));
						builder.setMessage(context.getString(R.string.warningDeletePOI));
						
						builder.setPositiveButton(context.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										
										// After the delete, clear empties the layer; it stays
										// empty until the next onRecordChanged, which rebuilds it
										// because mLine is null.
										TrackRecorder.getInstance().deletePOI(p.idRecorder);
										clear();
										menuPOI.dismiss();
									}
								});
					
						builder.setNegativeButton(context.getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {					
										
									}
								});
						AlertDialog confirm = builder.create();
						confirm.show();
					}
				});
			  
				btnEdit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						menuPOI.dismiss();
						// Closes the dialog first, then hands control back through the activity
						// result.
						showDialogPOI(index,context);
					}
				});
				
				btnConsult.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						menuPOI.dismiss();
						AlertDialog ad = PointOfInterest.createAlertDialogForPOI(p, context);
						ad.show();
					}
				});
				
				
				//layout
				ScrollView sv = new ScrollView(context);
			    LinearLayout ll = new LinearLayout(context);
			    LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			    ll.setOrientation(LinearLayout.VERTICAL);
			    ll.setPadding(15, 15, 15, 15);
				sv.setLayoutParams(llparams);
				
			   
			    
				sv.addView(ll);
				
			  
				
				TableRow row = new TableRow(context);
				row.addView(nametxt);
				ll.addView(row);
				
				TableRow row1 = new TableRow(context);
				row1.addView(btnConsult);
				ll.addView(row1);
				
				TableRow row2 = new TableRow(context);
				row2.addView(btnEdit); 
				ll.addView(row2);
				
				TableRow row3 = new TableRow(context);
				row3.addView(btnSupp); 
				ll.addView(row3);
				
				build.setView(sv);
				
				// here cancel 
				build.setNeutralButton(FenvelinApplication.getApplication().getString(R.string.closePOI), new DialogInterface.OnClickListener() 
				{ 
					public void onClick(DialogInterface dialog,int id) 
					{
					}
				});  
				
				menuPOI = build.create();
			    return menuPOI;
		}
		
		 /**
		  * Saves the point index and newPOI=0 through commit, which writes synchronously, so the
		  * values are stored before the activity finishes with result code 140. The context must
		  * be a MapScreen, otherwise the casts throw ClassCastException.
		  */
		 private void showDialogPOI(int index, Context context) {
			 	
		 		SharedPreferences settings = FenvelinApplication.getPreferences();		
		 		SharedPreferences.Editor editor = settings.edit();
		 		editor.putInt("indexPOI",index);
				editor.putInt("newPOI", 0);
				editor.commit();
		
		        
		        Intent data = new Intent();
				data.putExtra("from",1);
				((MapScreen)context).setResult(140, data);
				((MapScreen)context).finish();		
				
		    }



	@Override
	public void onRecordChanged() {
		final RecordLayer rl = this;
		// Posting to the main looper makes the clearing and rebuilding of map objects run on the
		// main thread, whichever thread reports the change.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				int status = TrackRecorder.getInstance().getCurrentStatus();
				// status 2: recorder idle
				if (status == 2)
					rl.clear();
				else
				{
					if (mLine == null)
					{
						buildMarkers();
					}
					else
					{
						refreshContents();
					}
				}
			}
		});	
	}
	
	@Override
	public void onRecordStatusChanged() {
		
	}


    /**
     * Decodes the pin resource again on every call. It returns null if decoding fails, and the
     * marker then gets a null icon.
     */
    private Bitmap getSymbol() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), R.drawable.ic_pin_record, options); 
        // Overwrites the decoded dimensions, so scaling always targets 32 by 37 times the display
        // density whatever the resource's real size; at density 2 that is 64 by 74 pixels.
        options.outWidth = 32;
        options.outHeight = 37;
        if(bitmap != null)
        {
        	int imageHeight = options.outHeight;
    		int imageWidth = options.outWidth;	
    		float SCALE = FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
    		bitmap = Bitmap.createScaledBitmap(bitmap,(int)(imageWidth*SCALE), (int)(imageHeight*SCALE), true);
        }
        return bitmap;
    }
}
