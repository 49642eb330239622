package com.fenvelin.libs.maps.libs;

/**
 * A structure for working with the most compact geospatial units for latitude/longitude location.
 * One unit is 45 degrees divided by 2^29.
 */
public class GeoUnit {
    public static final double R2D = 57.29577951308232; // 180/pi
    public static final double D2R = 0.017453292519943295; // pi/180
    /**
     * D2U is 2^29/45, about 11930464.7 units per degree. This is the full-scale factor: 180
     * degrees gives 2^31 units, one above the int maximum.
     */
    public static final double D2U = 1.1930464711111112E07; // 2^29/45 - deg to unit conversion coeff
    public static final double U2D = 8.381903171539307e-08; // 45/2^29
    public static final double R2U = 6.835652755764316E08; // conversion from radians to units
    public static final double U2R = 1.4629180792671596e-09; // conversion from units to radians

    /**
     * QUnit is 2^29 units, which equals 45 degrees, or pi/4 radians.
     */
    public static final int QUnit = 536870912;                               // 2^29
    public static final double QRadian = 0.7853981633974483;                 // pi/4
    public static final int QDegree = 45;
    public static final int QMinute = 45 * 60;                               // 2 700
    public static final int QDeg7 = 45 * 10000000;						     // 450 000 000
    public static final int QCm = 500000000;

    /// <summary>
    /// Latitude is the first coordinate
    /// </summary>
    public int Latitude;

    /// <summary>
    /// Longitude is a second coordinate
    /// </summary>
	public int Longitude;

	public GeoUnit() {};

    /// <summary>
    /// Fast initialization of a location
    /// </summary>
    /// <param name="latUnit">Latitude is the first coordinate</param>
    /// <param name="lonUnit">Longitude is the second coordinate</param>
    public GeoUnit(int latUnit, int lonUnit) {
        Latitude = latUnit;
        Longitude = lonUnit;
	}

    /// <summary>
    /// Gets/sets Latitude in degrees.
    /// </summary>
	public double getLatDeg() {
        return Latitude * U2D;
    }
	public void setLatDeg(double value) {
        // The value is rounded to the nearest unit, about 8.4e-8 degrees. Values of 180 degrees or
        // more in magnitude do not fit in an int.
        Latitude = (int)Math.round(value * D2U);
    }

    /// <summary>
    /// Gets/sets Longitude in degrees.
    /// </summary>
	public double getLonDeg() {
        return Longitude * U2D;
    }
	public void setLonDeg(double value) {
        Longitude = (int)Math.round(value * D2U);
    }
	
    /// <summary>
    /// Gets/sets Latitude value in radians.
    /// </summary>
	public double getLatRad() {
    	return Latitude * U2R;
    }
	
	public void setLatRad(double value) {
        // R2U is 2^29/(pi/4), so pi/4 radians becomes exactly QUnit.
        Latitude = (int)Math.round(value * R2U);
    }

    /// <summary>
    /// Gets/sets Longitude value in radians.
    /// </summary>
	public double getLonRad() {
        return Longitude * U2R;
    }
	
	public void setLonRad(double value) {
        Longitude = (int)Math.round(value * R2U);
    }

}
