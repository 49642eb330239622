/*
 * Place built from one Google search JSON result: init reads the coordinates and optional fields
 * and stores the distance to a reference point. Details such as the address, phone and URL are
 * fetched lazily from the provider registered as "GPlace" on the first getURL or getContactInfo
 * call, then cached in detail. getDescription and getSubtitle route through these, so only
 * getDescription can trigger a network detail load.
 */
package com.fenvelin.libs.places;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.places.providers.GPlaceProvider;
import com.fenvelin.libs.places.providers.GenericPlaceProvider;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.libs.util.StringUtils;
import com.sity.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place as described by Google API.
 * 
 */
public class GPlace extends GenericPlace {
	double latitude;
	double longitude;
	String icon;
	String id;
	/**
	 * Stays -1 unless init finds a non-null rating, which matches the default that
	 * GenericPlace.getRating returns.
	 */
	double rating = -1;
	String name;
	String vicinity;
	ArrayList<String> types;
	/**
	 * Stays null until loadDetailIfNeeded succeeds, and is then reused.
	 */
	GPlaceDetail detail = null;
	/**
	 * Truncated distance from the reference point passed to init; GenericPlace.compareTo orders
	 * undated places by it.
	 */
	public int distance = 0;

	/**
	 * Boxes the primitive field to fit GeoMarker, so the result is never null and is 0.0 before
	 * init.
	 */
	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	/**
	 * Never returns null: an unset name becomes the empty string.
	 */
	public String getName() {
		return name!=null?name:"";
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVicinity() {
		return vicinity!=null?vicinity:"";
	}

	public void setVicinity(String vicinity) {
		this.vicinity = vicinity;
	}

	public ArrayList<String> getTypes() {
		return types;
	}

	public void setTypes(ArrayList<String> types) {
		this.types = types;
	}

	/**
	 * Returns the empty string while details are not loaded, and does not trigger a load itself.
	 */
	public String getDetailsURL(){
		return detail!=null?detail.getUrl():"";
	}
	
	public String getHTML(){
		StringBuilder s = new StringBuilder();
		s.append("<html><head></head><body style=\"color:#FFFFFF\">");
		s.append("<h1>"+name+"</h1>");
		s.append("<p>Contact : </p>");
		if (!detail.getFormatedAdr().equals("")) {
			s.append("<p>"+detail.getFormatedAdr()+"<p>");
		}
		if (!detail.getPhone().equals("")) {
			s.append("<p>Tel : " + detail.getPhone() + "</p>");
		}
		if (!detail.getUrl().equals("")) {
			s.append("<p><a href=\"" + detail.getUrl()
					+ "\">Plus d'informations</a></p>");
		}
		s.append("</body></html>");
		
		return s.toString();
	}
	
	/**
	 * The geometry.location lookups come first, so if they are missing the JSONException skips
	 * every later field; the exception is only printed. lat and lng are the reference point for
	 * distance.
	 */
	public void init(JSONObject o, double lat, double lng){
		try{
		JSONObject elem;
		elem = o.getJSONObject("geometry");
		elem = elem.getJSONObject("location");
		latitude = elem.getDouble("lat");
		longitude = elem.getDouble("lng");

		// Optional keys are read only when present and non-null, so absent ones keep their
		// defaults.
		if(!o.isNull("icon")) icon = o.getString("icon");
		if(!o.isNull("place_id")) id = o.getString("place_id");
		if(!o.isNull("name")) name = o.getString("name");
		if(!o.isNull("rating")) rating = o.getDouble("rating");
		if(!o.isNull("vicinity")) vicinity = o.getString("vicinity");
		if(!o.isNull("types")) {
			JSONArray arr = o.getJSONArray("types");
			types = new ArrayList<String>();
			for(int i=0; i<arr.length();i++){
				types.add(arr.getString(i));
			}
		}
		
		// Truncates toward zero, so for example 152.9 becomes 152.
		distance = (int) GeoUtils.distanceBetween(lat, lng, latitude, longitude);
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String type = "";

	/**
	 * Ignores the language argument. GPlace overrides the no-argument getName, so this call does
	 * not loop back through GenericPlace.getName.
	 */
	public String getName(String language) {
		return getName();
	}

	/**
	 * Any failure, including a detail still null after a failed load, yields the empty string.
	 */
	public String getURL() {
		String s = "";
		try {
			loadDetailIfNeeded();
			s = detail.getUrl();
		} catch (Exception e) {
		}
		return s;
	}

	public String getDescription(String language) {
		return getContactInfo();
	}

	public int getDistance() {
		return distance;
	}

	public String getID() {
		return getId();
	}

	/**
	 * Uses the vicinity rather than the description, so showing a subtitle never loads details.
	 */
	@Override
	public String getSubtitle() {
		return getVicinity();
	}

	/**
	 * On failure detail stays null, so the next caller tries the lookup again.
	 */
	private void loadDetailIfNeeded() {
		if (detail == null) {
			try {
				GPlaceProvider provider = (GPlaceProvider) GenericPlaceProvider.ProviderFactory
						.getInstance("GPlace");
				detail = provider.getDetail(this.id);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Adds one line per non-empty field: the address, then the localized phone label, then the
	 * website, each ending in a newline. For example, a phone alone gives "<phone label> :
	 * 0123\n". Any exception returns the empty string.
	 */
	public String getContactInfo() {
		String s = "";
		try {
			loadDetailIfNeeded();
			String address = StringUtils.nullToBlank(detail.getFormatedAdr());
			String phone = StringUtils.nullToBlank(detail.getPhone());
			String website = StringUtils.nullToBlank(detail.getWebsite());

			s = "";
			if (!address.equals("")) {
				s += address;
				s += "\n";
			}
			if (!phone.equals("")) {
				s += FenvelinApplication.getApplication().getString(R.string.phone);
				s += " : ";
				s += phone;
				s += "\n";
			}
			if (!website.equals("")) {
				s += FenvelinApplication.getApplication().getString(R.string.website);
				s += " : ";
				s += website;
				s += "\n";
			}

		} catch (Exception e) {
			return "";
		}
		return s;
	}

}
