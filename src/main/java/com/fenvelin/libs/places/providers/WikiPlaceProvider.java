/*
 * Fetches Wikipedia articles near a coordinate from the GeoNames findNearbyWikipediaJSON service.
 * The language comes from the lngwiki preference, or from the app's current language resource if
 * that is not set. Results are parsed into WikiPlace objects, sorted, and cached by coordinates
 * and language. The radius argument is never used, matching isUses_radius returning false, and
 * every place shares one wiki pin icon.
 */
package com.fenvelin.libs.places.providers;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.places.GenericPlace;
import com.fenvelin.libs.places.WikiPlace;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.sity.R;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class WikiPlaceProvider extends GenericPlaceProvider {
		private ArrayList<GenericPlace> lastplaces;
		private String lastlg;
		private double lastlatitude;
		private double lastlongitude;
		
		@Override
		public ArrayList<GenericPlace> getPlaces(String type, double latitude, double longitude, int radius) throws PlaceProviderException {
			GLog.i("placesprovider","getPlaces("+type+","+latitude+","+longitude+","+radius+")");
			String lg = PreferencesManager.getInstance().getStringForPreference("lngwiki",FenvelinApplication.getGlobalResources().getString(R.string.current_language));
			// Because the language is part of the key, changing lngwiki forces a new request for
			// the same spot. lastlg starts null, so the first call always fetches.
			if (latitude==lastlatitude && longitude==lastlongitude && lg.equals(lastlg)) {
				GLog.i("placesprovider","using places cache");
				return new ArrayList<GenericPlace>(lastplaces);
			}else {
				GLog.i("placesprovider","obtaining places");
				JSONObject jso;
				try {
					ArrayList<GenericPlace> result = new ArrayList<GenericPlace>();
					// The request caps the answer at 50 articles and carries no radius.
					String uri="https://ws.geonames.net/findNearbyWikipediaJSON?lat="+latitude+"&lng="+longitude+"&lang="+lg+"&maxRows=50&username=YOUR_GEONAMES_USERNAME";
					String file = HttpUtils.getStringFromURL(uri,20);
					jso = new JSONObject(file);
					JSONArray places = jso.getJSONArray("geonames");
					for (int i=0;i<places.length();i++) {
						JSONObject ob = places.getJSONObject(i);
						WikiPlace place = new WikiPlace();
						place.init(ob, latitude,longitude);
						result.add(place);
					}
					Collections.sort(result);
					lastlatitude = latitude;
					lastlongitude = longitude;
					lastlg = lg;
					lastplaces = new ArrayList<GenericPlace>(result);
					return new ArrayList<GenericPlace>(result);
				} catch (Exception e) {
					e.printStackTrace();
					throw new PlaceProviderException("Error obtaining places");
				}

			}
		}

		@Override
		public int getSymbolResource(String place_type) {
			return R.drawable.ic_pin_wiki;
		}
		
		@Override
		public boolean isUses_radius(){
			return false;
		}
}
