/*
 * Place built from one Wikipedia JSON entry: init copies the summary, title, links and coordinates
 * and computes the distance to a reference point. The coordinates are boxed and stay null until
 * set, so getLatitude and getLongitude may return null while getLat and getLng unbox them.
 */
package com.fenvelin.libs.places;

import android.graphics.Bitmap;

import com.fenvelin.libs.util.GeoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place as described by Wikipedia API.
 * 
 */
public class WikiPlace extends GenericPlace {

	private Double lat = null;
	private Double lng = null;
	private String name = "";
	private String description = "";
	private String imageURL = "";
	private String detailsURL = "";
	public Bitmap thumb = null;
	/**
	 * Stays 0 unless init got both coordinates.
	 */
	public int distance = 0;

	public WikiPlace() {

	}

	/**
	 * Unboxing throws NullPointerException when lat was never set.
	 */
	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLng() {
		return lng;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	public String getName(String language) {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription(String language) {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getDetailsURL() {
		return detailsURL;
	}

	public void setDetailsURL(String detailsURL) {
		this.detailsURL = detailsURL;
	}
	

	public void init(JSONObject o, double lat, double lng){
		try {
		if (!o.isNull("summary")) {
			// Strips table-of-contents magic words from the summary text, including forms missing
			// their leading or trailing underscores.
			description = o.getString("summary").replace("__FORCETOC__", "")
					.replace("__NOTOC__", "").replace("__FORCETOC", "")
					.replace("FORCETOC__", "").replace("__NOTOC", "")
					.replace("NOTOC__", "");
		}
		if (!o.isNull("title"))
			name = o.getString("title");
		if (!o.isNull("wikipediaUrl"))
			detailsURL = "https://" + o.getString("wikipediaUrl");
		if (!o.isNull("thumbnailImg"))
			imageURL = o.getString("thumbnailImg");
		if (!o.isNull("lat"))
			this.lat = o.getDouble("lat");
		if (!o.isNull("lng"))
			this.lng = o.getDouble("lng");
		// Skipped if lat or lng was absent, because the null fields cannot be unboxed.
		if (this.lat != null && this.lng != null)
			distance = (int) GeoUtils.distanceBetween(this.lat, this.lng, lat, lng);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Double getLatitude() {
		return lat;
	}

	@Override
	public Double getLongitude() {
		return lng;
	}

	@Override
	public String getType() {
		return "wiki";
	}

	@Override
	public String getURL() {
		return detailsURL;
	}

	@Override
	public String getID() {
		// Joins the name and coordinates; for example, name Foo at 1.5, 2.0 gives "WikiFoo1.52.0".
		// A missing coordinate appears as null.
		return "Wiki" + name + lat + lng;
	}

	@Override
	public int getDistance() {
		return distance;
	}
}
