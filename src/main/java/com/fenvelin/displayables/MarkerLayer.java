/*
 * Keeps a map layer's markers in step with a list of places, keyed by each place's ID.
 * updateGeoMarkers compares the incoming list with the IDs from the previous call. Stale entries
 * leave the table at once and are removed from the map on the main thread. Known IDs get their
 * attached place replaced. New IDs get a marker built with a provider-chosen icon, which is added
 * on the main thread. getGeoMarkers reads the places back from the table, and setVisibility
 * toggles every marker the layer holds.
 */
package com.fenvelin.displayables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.layers.VectorLayer;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.places.providers.GenericPlaceProvider;
import com.fenvelin.libs.places.providers.PlaceProviderException;
import com.fenvelin.libs.util.GLog;
import com.sity.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MarkerLayer extends VectorLayer {
	/**
	 * Maps each place ID to the object shown for it; the place itself rides in the object's "node"
	 * attribute, which getGeoMarkers reads back.
	 */
	private HashMap<String, GVectorObject> mHashMap = new HashMap<String, GVectorObject>();
	/**
	 * IDs from the previous updateGeoMarkers call, used to find entries the new list no longer
	 * contains.
	 */
	private ArrayList<String> ids = new ArrayList<String>();

	private GMap mMap;

	public MarkerLayer(GMap map) {
		setName(this.getClass().getName());
		mMap = map;
	}

	public ArrayList<GeoMarker> getGeoMarkers() {
		Collection<GVectorObject> values = mHashMap.values();
		ArrayList<GeoMarker> vector = new ArrayList<GeoMarker>(values.size());
		for (GVectorObject object : values) {
			GeoMarker marker = (GeoMarker) object.getAttribute("node");
			vector.add(marker);
		}
		return vector;
	}

	public void updateGeoMarkers(ArrayList<GeoMarker> markers) {
		// i dounno how to update the elements directly, so i'll
		// create/merge/delete the element list

		// delete markers
		ArrayList<String> newids = new ArrayList<String>(markers.size());

		// i do need to list the ids
		for (GeoMarker marker : markers) {
			newids.add(marker.getID());
		}

		// hold on dude, grab that outdated ids
		for (final String id : ids) {
			if (!newids.contains(id)) {
				GLog.i("markers", "removing " + id);
				// The object is fetched before the table entry is removed below, so the posted
				// task still holds it after the entry is gone.
				final GVectorObject object = mHashMap.get(id);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// ditching that marker out of the map
						removeMarker(object);
					}
				});
				// removing this item from the list
				mHashMap.remove(id);
			}
		}
		// updating the list to be in sync
		ids = newids;

		// we can loop on markers after we clean them...
		// either to update them (if in hashtable) or to create new ones
		for (GeoMarker m : markers) {
			String id = m.getID();
			if (mHashMap.containsKey(id)) {
				GLog.i("markers", "updating " + id);
				GVectorObject object = mHashMap.get(id);
				// Only the attached place is swapped; the marker keeps the position, icon, title
				// and description it was built with.
				object.setAttribute("node", m);
			} else {
				GLog.i("markers", "creating " + id);
				// no, we create a new marker
				GMarker m2 = mMap.getMarkerFactory().newMarker();

				GLatLng pos = new GLatLng(m.getLatitude().doubleValue(), m
						.getLongitude().doubleValue());
				m2.setPosition(pos);
				m2.setAnchor(0.5d, 1d);
				int resid = -1;
				try {
					resid = GenericPlaceProvider.ProviderFactory
							.getInstanceWithCurrentProvider().getSymbolResource(
									m.getType());
				} catch (PlaceProviderException e) {
					// we'll use default symbol then
				}
				// -1 covers both a provider that threw and one that reported no symbol, falling
				// back to the default pin.
				if (resid == -1)
					resid = R.drawable.epingle;

				final BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap symbolbitmap = BitmapFactory.decodeResource(
						FenvelinApplication.getApplication().getResources(),
						resid, options);
				// These overwrite the decoded size, so the icon is always scaled from a fixed 32
				// by 37 base times screen density, whatever the resource's own size; density 2.0
				// gives 64 by 74 pixels.
				options.outWidth = 32;
				options.outHeight = 37;
				if(symbolbitmap != null){
					int imageHeight = options.outHeight;
					int imageWidth = options.outWidth;
					final float SCALE = FenvelinApplication
							.getGlobalResources().getDisplayMetrics().density;
					symbolbitmap = Bitmap.createScaledBitmap(symbolbitmap,(int)(imageWidth*SCALE), (int)(imageHeight*SCALE), true);
				}
				m2.setIcon(symbolbitmap);
				m2.setTitle(m.getName());
				m2.setZIndex(500);

				String descr = m.getSubtitle();
				if (descr != null) {
					if (descr.length() > 20)
						descr = descr.substring(0, 20) + "...";
					m2.setDescription(descr);
				}
				m2.setAttribute("node", m);
				// The entry is stored now while the map insertion is deferred, so a later update
				// already treats this ID as existing.
				mHashMap.put(id, m2);

				final GMarker finalmarker = m2;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						addMarker(finalmarker);
					}
				});
			}
		}
	}

	public void setVisibility(boolean visible) {
		for (GVectorObject obj : getMarkersArray()) {
			obj.setVisible(visible);
		}
	}
}
