package com.fenvelin.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import com.fenvelin.displayables.FlagLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.places.providers.GenericPlaceProvider;
import com.fenvelin.libs.places.providers.PlaceProviderException;
import com.fenvelin.libs.tagpoint.FlagsManager;
import com.fenvelin.service.ServiceEventListener;
import java.util.ArrayList;

public class MapScreen extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,View.OnLongClickListener, View.OnKeyListener,SeekBar.OnSeekBarChangeListener,ServiceEventListener,IVectorialMapListener, GMapListener, OnlineListener, MessagesActionListener{
	private FlagLayer mFlagLayer;

	private ProgressDialog dial;
	private Handler handler;

	private GMap mMap;

	/**
	 * Shows the progress dialog and starts a worker thread; the UI is only updated through the
	 * handler messages 9, 10 and 11, never directly from the worker.
	 */
	private void PlacesSearch(final boolean refresh) {
		saveMapBounds();
		dial.show();
		// Fetch the places off the UI thread; the handler reports the outcome
		Thread t = new Thread(new Runnable(){
			public void run(){
				GenericPlaceProvider provider;
				try {
					provider = GenericPlaceProvider.ProviderFactory.getInstanceWithCurrentProvider();
					S.places = provider.getPlacesFromReferenceLocationWithCurrentType();
					updatePlacesMarkers();
					// A refresh sends 11 and a first search sends 9, so the handler can tell the
					// two apart.
					if (refresh)
                        handler.sendEmptyMessage(11);
                    else
                        handler.sendEmptyMessage(9);
				} catch (PlaceProviderException e) {
					e.printStackTrace();
					// Provider failures send 10; other exceptions are only printed and send no
					// message.
					if (handler != null){
                        handler.sendEmptyMessage(10);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	private void loadFlags() {
		ArrayList<GeoMarker> markers = FlagsManager.getFlags();
		// An existing layer is cleared and refilled instead of replaced; a new one is created only
		// once the map is usable, otherwise no flags are shown.
		if (mFlagLayer != null){
			mFlagLayer.clear();
			mFlagLayer.putFlags(markers);
		}else if (mMap.isUsable()){
			mFlagLayer = new FlagLayer(mMap);
			mFlagLayer.putFlags(markers);
			mFlagLayer.setMap(mMap);
		}
	}

}
