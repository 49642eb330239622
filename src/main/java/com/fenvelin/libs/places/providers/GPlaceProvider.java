/*
 * Fetches nearby places from the Google Places search service and place details from its details
 * service, and turns the JSON results into GPlace and GPlaceDetail objects. getPlaces keeps the
 * last query and its sorted result in instance fields, and answers an identical repeat query from
 * that cache without a network call. getDetail is static and shares no state with it. Every
 * failure during fetching or parsing is rethrown as PlaceProviderException.
 */
package com.fenvelin.libs.places.providers;

import com.fenvelin.libs.places.GPlace;
import com.fenvelin.libs.places.GPlaceDetail;
import com.fenvelin.libs.places.GenericPlace;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.sity.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GPlaceProvider extends GenericPlaceProvider {
	/**
	 * Cache of the last successful search. The five last* fields are written together only after a
	 * request fully succeeds, so a failed request leaves the previous cache intact.
	 */
	private ArrayList<GenericPlace> lastplaces;
	private double lastlatitude;
	private double lastlongitude;
	private int lastradius;
	private String lasttype;
	

	@Override
	public int getSymbolResource(String place_type) {
		// Keys are the exact type strings passed to the search, so a pipe-joined list such as
		// "bar|cafe" must match character for character. Any other string yields -1, which
		// getSymbolBitmap treats as no symbol.
		if (place_type.equals("lodging")) {
			return R.drawable.lodging;
		}else if (place_type.equals("grocery_or_supermarket")) {
			return R.drawable.grocery;
		}else if (place_type.equals("hospital|doctor")) {
			return R.drawable.doctor;
		}else if (place_type.equals("amusement_park|park|rv_park|zoo|aquarium|museum")) {
			return R.drawable.museum;
		}else if (place_type.equals("dentist")) {
			return R.drawable.dentist;
		}else if (place_type.equals("campground")) {
			return R.drawable.camping;
		}else if (place_type.equals("restaurant")) {
			return R.drawable.restaurant;
		}else if (place_type.equals("bar|cafe")) {
			return R.drawable.bar;
		}else if (place_type.equals("atm")) {
			return R.drawable.atm;
		}else if (place_type.equals("gas_station")) {
			return R.drawable.gasstation;
		}else if (place_type.equals("villa")) {
			return R.drawable.villa;
		}
		return -1;
	}
	
	@Override
	public ArrayList<GenericPlace> getPlaces(String type,double latitude, double longitude, int radius) throws PlaceProviderException {
		GLog.i("placesprovider","getPlaces("+type+","+latitude+","+longitude+","+radius+")");
		
		// Coordinates are compared with exact double equality, so a location that moves even
		// slightly misses the cache. lasttype is null until the first successful search, which
		// stops the zero-initialised coordinates from producing a false hit.
		if (latitude==lastlatitude && longitude==lastlongitude && lasttype!=null && type.equals(lasttype) && radius==lastradius) {
			GLog.i("placesprovider","using places cache");
			// A copy is returned so callers can reorder or trim the list without altering the
			// cache.
			return new ArrayList<GenericPlace>(lastplaces);
		}else {
			GLog.i("placesprovider","obtaining places");
			JSONObject jso;
			try {
				ArrayList<GenericPlace> result = new ArrayList<GenericPlace>();
				String uri = "https://maps.googleapis.com/maps/api/place/search/json?";
				// The type is URL-encoded because combined types contain '|', which becomes %7C.
				// The result language follows the device locale.
				uri+="location="+latitude+","+longitude+"&radius="+radius+"&types="+URLEncoder.encode(type,"UTF-8")+"&sensor=true&key=YOUR_GOOGLE_PLACES_API_KEY&language="+Locale.getDefault().getLanguage();
				GLog.i("placesprovider",uri);

				String file = HttpUtils.getStringFromURL(uri);
				jso = new JSONObject(file);
				JSONArray places = jso.getJSONArray("results");
				for (int i=0;i<places.length();i++) {
					JSONObject ob = places.getJSONObject(i);
					GPlace place = new GPlace();
					place.init(ob, latitude,longitude);
					place.setType(type);
					result.add(place);
				}
				// Sorted by GenericPlace's natural ordering before caching, so cached and fresh
				// answers come back in the same order.
				Collections.sort(result);
				lastlatitude = latitude;
				lastlongitude = longitude;
				lastradius = radius;
				lasttype = type;
				lastplaces = new ArrayList<GenericPlace>(result);
				return new ArrayList<GenericPlace>(result);
			} catch (Exception e) {
				throw new PlaceProviderException("error obtaining places");
			}

		}
	}
	
	public static GPlaceDetail getDetail(String place_id) throws PlaceProviderException {
		GLog.i("placesprovider","loading details for place "+place_id);
		try {
			String uri="https://maps.googleapis.com/maps/api/place/details/json?placeid="+place_id+"&sensor=true&key=YOUR_GOOGLE_PLACES_API_KEY&language="+Locale.getDefault().getLanguage();
			GLog.i("placesprovider",uri);
			GPlaceDetail d = new GPlaceDetail();
			String detail = HttpUtils.getStringFromURL(uri);
			JSONObject jso = new JSONObject(detail);
			if (!jso.isNull("result")) {
				JSONObject res = jso.getJSONObject("result");
				if (!res.isNull("formatted_address")) d.setFormatedAdr(res.getString("formatted_address"));
				if (!res.isNull("website")) d.setWebsite(res.getString("website"));
				// The international number is preferred and the local format is the fallback.
				// Spaces are stripped either way, so "+1 555 0100" is stored as "+15550100".
				if (!res.isNull("international_phone_number")) d.setPhone(res.getString("international_phone_number").replace(" ", ""));
				else if (!res.isNull("formatted_phone_number")) d.setPhone(res.getString("formatted_phone_number").replace(" ", ""));
				if (!res.isNull("url")) d.setUrl(res.getString("url"));
			}
			// If the response has no result object, an empty GPlaceDetail is returned rather than
			// an exception.
			return d;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PlaceProviderException("Error obtaining place details");
		}
	}
}
