/*
 * Renders 256-style map tiles: drawNetwork widens the tile box, asks the vectorial map database
 * for its objects and blocks on a latch until onVectorialMapAnswerReceived stores the filtered
 * answer and releases it. The drawer is its own listener, so the latch and object list are state
 * shared between the calling thread and that callback, and each drawNetwork call resets them
 * before asking. Lines, then points, then captions are painted onto a fresh bitmap; the static
 * helpers turn a box into per-pixel distances and a coordinate into a pixel.
 */
package com.fenvelin.displayables.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.db.VectorLine;
import com.fenvelin.libs.db.VectorObject;
import com.fenvelin.libs.db.VectorPoint;
import com.fenvelin.libs.db.VectorialMapDatabase;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class TileDrawer implements IVectorialMapListener {
	/**
	 * Written by the callback and read by drawNetwork once the latch opens; null means no answer
	 * has arrived yet.
	 */
	ArrayList<VectorObject> mLayerObjects=null;
	private int mWidth = 256;
	private int mHeight = 256;
	private CountDownLatch mLatch;

	public TileDrawer(int width, int height){
		this.mWidth = width;
		this.mHeight = height;
	}
	
	public Bitmap drawNetwork(Bounds bbox, int x, int y, int z){

		Paint painter = new Paint();

		// Index 0 holds the horizontal distance per pixel and index 1 the vertical; a thousandth
		// of index 0 pads the y edges and of index 1 the x edges.
		double[] latLngPerPixel = computeLatLngPerPixel(bbox, mWidth, mHeight);
		float latBuffer = (float) (0.001 * latLngPerPixel[0]);
		float lngBuffer = (float) (0.001 * latLngPerPixel[1]);
		Bounds trueBBOX = new Bounds(bbox.xmin - lngBuffer, bbox.xmax + lngBuffer, bbox.ymin - latBuffer, bbox.ymax + latBuffer);

		// The latch must exist before the query is sent: if the answer came first, countDown would
		// hit a null or already released latch and await would block forever.
		mLatch = new CountDownLatch(1);
		mLayerObjects=null;
		VectorialMapDatabase.getInstance().getConnector().addListener(this);
		VectorialMapDatabase.getInstance().getConnector().askObjects(this, trueBBOX);

		// Block until the database answer arrives through onVectorialMapAnswerReceived
		try {
			mLatch.await();
		} catch (InterruptedException e) {
			// On interrupt the drawer unregisters, restores the interrupt flag for the caller and
			// falls back to an empty list, so a blank tile is returned.
			e.printStackTrace();
			VectorialMapDatabase.getInstance().getConnector().removeListener(this);
			Thread.currentThread().interrupt();
			if(mLayerObjects == null) mLayerObjects = new ArrayList<VectorObject>();
		}

		Bitmap tileBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(tileBitmap);
		canvas.setDensity(120);

		// Lines are computed against the box and drawn first. getClass() matches the exact class
		// only, so subclasses are skipped by all three passes.
		for(int s = 0; s < mLayerObjects.size(); s++){
			if(mLayerObjects.get(s).getClass() == VectorLine.class){
				VectorLine vObject = (VectorLine) mLayerObjects.get(s);
				vObject.compute(bbox, canvas);
				vObject.draw(bbox, canvas);
			}
		}

		// Points come in a second pass so they sit above every line.
		for(int s = 0; s < mLayerObjects.size(); s++){
			if(mLayerObjects.get(s).getClass() == VectorPoint.class){
				VectorObject vObject = mLayerObjects.get(s);
				vObject.draw(bbox, canvas);
			}
		}

		// Captions only appear above zoom 13 and are painted last, so nothing covers them.
		if(z > 13){
			for(int s = 0; s < mLayerObjects.size(); s++){
				if(mLayerObjects.get(s).getClass() == VectorLine.class){
					VectorLine vObject = (VectorLine) mLayerObjects.get(s);
					vObject.drawCaptions(bbox, canvas);
				}
			}
		}


		return tileBitmap;
	}

	public Bitmap drawDebug(Bounds bbox, int x, int y, int z) {

		Paint painter = new Paint();

		Bitmap tileBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(tileBitmap);
		canvas.setDensity(120);

		drawDebugFrames(canvas, painter, x, y, z);
		
		return tileBitmap;

	}
	
	private void drawDebugFrames(Canvas canvas, Paint painter, int x, int y, int z){

		painter.reset();
		painter.setStyle(Paint.Style.STROKE);
		painter.setStrokeWidth(3);
		painter.setColor(Color.RED);
		canvas.drawRect(new Rect(0,0,mWidth,mHeight), painter);


		painter.reset();
		painter.setColor(Color.RED);
		painter.setTextSize(15);
		painter.setTypeface(Typeface.DEFAULT_BOLD);
		
		canvas.drawText("("+x+","+y+","+z+")",5,15,painter);
	}


	/**
	 * The local names swap x and y: the top edge (bbox.ymax, from bbox.xmin to bbox.xmax) and the
	 * west edge (bbox.xmin, from bbox.ymax to bbox.ymin) are measured and divided by width and
	 * height. A top edge of 2560 units over 256 px gives 10 in index 0; a zero size yields
	 * infinity or NaN.
	 */
	public static double[] computeLatLngPerPixel(Bounds bbox, int width, int height){
		double xmax = bbox.ymax;
		double ymin = bbox.ymin;
		double xmin = bbox.xmin;
		double ymax = bbox.xmax;

		double latLngPerPixel_x;
		double latLngPerPixel_y;
		double lat_maplines_origin_x = xmax;
		double lng_maplines_origin_x = xmin;
		double lat_maplines_origin_y = xmax;
		double lng_maplines_origin_y = xmin;
		double lat_local_end_x = lat_maplines_origin_x;
		double lng_local_end_x = ymax;
		double lat_local_end_y = ymin;
		double lng_local_end_y = lng_maplines_origin_x;
		double distanceBetweenPointsRealX = GeoUtils.distanceBetween(lat_maplines_origin_x, lng_maplines_origin_x, lat_local_end_x, lng_local_end_x);
		double distanceBetweenPointsRealY = GeoUtils.distanceBetween(lat_maplines_origin_y, lng_maplines_origin_y, lat_local_end_y, lng_local_end_y);
		double pixelsBetweenPointsX = width;
		double pixelsBetweenPointsY = height;


		latLngPerPixel_x = distanceBetweenPointsRealX / pixelsBetweenPointsX;
		latLngPerPixel_y = distanceBetweenPointsRealY / pixelsBetweenPointsY;

		double[] latLngPerPixel = new double[2];
		latLngPerPixel[0] = latLngPerPixel_x;
		latLngPerPixel[1] = latLngPerPixel_y;
		return latLngPerPixel;
	}

	/**
	 * x is measured along the cursor's latitude from the west edge, y along its longitude from the
	 * top edge, each divided by the box extent on that line, so y grows downward. distanceBetween
	 * carries no sign, so points west or north of the box are flipped negative. Halfway across and
	 * a quarter down a 256 tile gives (128, 64); the cast truncates toward zero.
	 */
	public static Point obtainPointInsideBBOX(Bounds bbox, double cursorLat, double cursorLng, int width, int height){
		double latUpLeft = bbox.ymax;
		double latDownRight = bbox.ymin;
		double lngUpLeft = bbox.xmin;
		double lngDownRight = bbox.xmax;
		
		double latCursor = cursorLat;
		double lngCursor = cursorLng;
		double latWidthMeters = GeoUtils.distanceBetween(latCursor, lngUpLeft, latCursor, lngDownRight);
		double lngHeightMeters = GeoUtils.distanceBetween(latUpLeft, lngCursor, latDownRight, lngCursor);
		double xMetersRelativeToLeft = GeoUtils.distanceBetween(latCursor, lngUpLeft, latCursor, lngCursor);
		double yMetersRelativeToBottom = GeoUtils.distanceBetween(latUpLeft, lngCursor, latCursor, lngCursor);
		if(lngCursor < lngUpLeft) xMetersRelativeToLeft = - xMetersRelativeToLeft;
		if(latCursor > latUpLeft) yMetersRelativeToBottom = - yMetersRelativeToBottom;
		double normalizedX = xMetersRelativeToLeft / latWidthMeters;
		double normalizedY = yMetersRelativeToBottom / lngHeightMeters;
		int x = (int) (normalizedX * width);
		int y = (int) (normalizedY * height);
		
		Point p = new Point(x, y);
		return p;
	}
	private boolean isOnScreen(BBOX trueBBOX, double latLngPerPixel, double latLngPerPixel2) {
		GLatLng ll = new GLatLng(latLngPerPixel, latLngPerPixel2);
		return trueBBOX.contains(ll);
	}

	/**
	 * The first table group follows showMapNetwork0, the second showMapNetwork1, both defaulting
	 * to shown; any other table is always kept.
	 */
	private boolean verifyLayerIsChecked(VectorObject vectorObject){
		boolean isChecked = true;
		if(vectorObject.table.equals("vlaams_be") 
				|| vectorObject.table.equals("ravel_be") 
				|| vectorObject.table.equals("paysfamenne_be") 
				|| vectorObject.table.equals("lf_be")){
			isChecked = PreferencesManager.getInstance().getBooleanForPreference("showMapNetwork0", true);
		} else if(vectorObject.table.equals("gr_be")
				|| vectorObject.table.equals("grnl_be")){
			isChecked = PreferencesManager.getInstance().getBooleanForPreference("showMapNetwork1", true);
		}
		return isChecked;
	}

	/**
	 * An Exception answer is logged and replaced by an empty list, giving a blank tile. Otherwise
	 * the list is filtered in place; a removal shifts later items left, so i steps back to retest
	 * that index.
	 */
	@Override
	public synchronized void onVectorialMapAnswerReceived(IVectorialMapListener caller, int status, Object answer) {
		if(answer instanceof Exception){
			GLog.w("Spatialite", "Error onVectorialMapAnswerReceived", (Exception) answer);
			mLayerObjects = new ArrayList<VectorObject>();
		} else {
			mLayerObjects = (ArrayList<VectorObject>) answer;
			
			for(int i = 0; i < mLayerObjects.size(); i++){
				if(!verifyLayerIsChecked(mLayerObjects.get(i))){
					mLayerObjects.remove(i);
					i--;
				}
			}
			
		} 


		// The null check covers an answer arriving when no drawNetwork call has created a latch.
		VectorialMapDatabase.getInstance().getConnector().removeListener(this);
		if(mLatch != null) mLatch.countDown();
	}
}
