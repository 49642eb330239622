/*
 * Holds a marker source's name, address, ids and enabled flag, and builds the query appended to
 * the address. The one shared Wikipedia instance starts with an empty address that
 * MIXARESampleActivity fills in.
 */
package org.garsario.app.datasource;

/**
 * A place the AR markers are downloaded from. The Wikipedia source is the GeoNames
 * findNearbyWikipediaJSON service; its address is set from the settings when the AR view starts.
 */
public class DataSource {

	public static final DataSource WIKIPEDIA_DATASOURCE = new DataSource("Wikipedia", "", 0, 0, true);

	private String m_Name;
	private String m_Url;
	private int m_TypeId;
	private int m_DisplayId;
	private boolean m_Enabled;

	public DataSource(String name, String url, int typeId, int displayId, boolean enabled) {
		m_Name = name;
		m_Url = url;
		m_TypeId = typeId;
		m_DisplayId = displayId;
		m_Enabled = enabled;
	}

	public String getName() {
		return m_Name;
	}

	public String getUrl() {
		return m_Url;
	}

	public void setUrl(String url) {
		m_Url = url;
	}

	public int getTypeId() {
		return m_TypeId;
	}

	public int getDisplayId() {
		return m_DisplayId;
	}

	public boolean getEnabled() {
		return m_Enabled;
	}

	/**
	 * @return the query appended to the URL: places around (lat, lon) within radius km, in lang
	 */
	public String createRequestParams(double lat, double lon, double alt, float radius, String lang, String username) {
		// For example, 45.1, 6.1, radius 20 and lang fr give
		// ?lat=45.1&lng=6.1&radius=20.0&maxRows=50&lang=fr&username= followed by the name, asking
		// for at most 50 places.
		return "?lat=" + lat + "&lng=" + lon + "&radius=" + radius + "&maxRows=50&lang=" + lang + "&username=" + username;
	}

	public String serialize() {
		// Joins the fields with '|' in constructor order; the boolean prints as true or false.
		return m_Name + "|" + m_Url + "|" + m_TypeId + "|" + m_DisplayId + "|" + m_Enabled;
	}
}
