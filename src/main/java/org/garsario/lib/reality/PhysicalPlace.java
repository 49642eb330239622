/*
 * Holds a latitude, longitude and altitude, and turns a place into metres east, up and south of a
 * Location, the frame that Vector3D and CameraRender use.
 */
package org.garsario.lib.reality;

import android.location.Location;

import org.garsario.lib.render.Vector3D;

/**
 * A place on Earth: latitude and longitude in degrees, altitude in metres.
 */
public class PhysicalPlace {

	private double m_Latitude;
	private double m_Longitude;
	private double m_Altitude;

	public PhysicalPlace(double latitude, double longitude, double altitude) {
		moveTo(latitude, longitude, altitude);
	}

	public void moveTo(double latitude, double longitude, double altitude) {
		m_Latitude = latitude;
		m_Longitude = longitude;
		m_Altitude = altitude;
	}

	public double getLatitude() {
		return m_Latitude;
	}

	public void setLatitude(double latitude) {
		m_Latitude = latitude;
	}

	public double getLongitude() {
		return m_Longitude;
	}

	public void setLongitude(double longitude) {
		m_Longitude = longitude;
	}

	public double getAltitude() {
		return m_Altitude;
	}

	public void setAltitude(double altitude) {
		m_Altitude = altitude;
	}

	/**
	 * Puts into v where place lies from org, in metres: x east, y up, z south.
	 */
	public static void LocationToVector(Location org, PhysicalPlace place, Vector3D v) {
		float[] d = new float[1];
		// North distance is measured along the origin's meridian, changing only the latitude; the
		// sign comes from comparing the two latitudes.
		Location.distanceBetween(org.getLatitude(), org.getLongitude(), place.getLatitude(), org.getLongitude(), d);
		float north = place.getLatitude() < org.getLatitude() ? -d[0] : d[0];
		// East distance is measured along the origin's parallel.
		Location.distanceBetween(org.getLatitude(), org.getLongitude(), org.getLatitude(), place.getLongitude(), d);
		double dLon = place.getLongitude() - org.getLongitude();
		// Wraps the difference into -180 to 180 so the sign follows the shorter way: going from
		// 179 to -179 gives -358, then 2, which is east.
		if (dLon > 180) dLon -= 360;
		if (dLon < -180) dLon += 360;
		float east = dLon < 0 ? -d[0] : d[0];
		v.x = east;
		v.y = (float) (place.getAltitude() - org.getAltitude());
		// South is positive z, so a place 0.01 degree north, about 1.1 km away, gets a z of about
		// -1110.
		v.z = -north;
	}
}
