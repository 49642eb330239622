/*
 * A data source that holds GeoMarkers in memory instead of fetching them from a URL. It is created
 * enabled, with an empty URL and zero ids. getGeomarkers returns the live list, so callers fill it
 * directly.
 */
package org.garsario.app.datasource;

import com.fenvelin.libs.places.GeoMarker;

import java.util.ArrayList;
import java.util.List;

public class DataMemorySource extends DataSource {

	public static final String TAG = DataMemorySource.class.getName();
	private List<GeoMarker> m_Geomarkers = new ArrayList<GeoMarker>();
	
	public DataMemorySource(String name) {
		super(name, "", 0, 0, true);
	}

	@Override
	public String serialize() {
		return this.getName() + "|" + this.getUrl() + "|" + this.getTypeId() + "|" + this.getDisplayId() + "|" + this.getEnabled();
	}

	public List<GeoMarker> getGeomarkers() {
		return m_Geomarkers;
	}
	
}
