/*
 * Holds a latitude/longitude pair in degrees with an elevation defaulting to -9999 and a time
 * string defaulting to empty. E6 constructors divide integer micro-degrees by 1E6, and E6 getters
 * multiply by 1E6 and truncate toward zero. LocationPath builds its paths from these objects.
 */
package com.fenvelin.libs.maps;

import java.io.Serializable;

public class Location implements Serializable, Cloneable{
    private static final long serialVersionUID = -6689455374405295972L;
    double mLatitude = 0.0;
    double mLongitude = 0.0;
    float elevation = -9999;
    String time = "";


    public Location(double latitude, double longitude){
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public Location(double latitude, double longitude, float elevation) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.elevation = elevation;
    }

    public Location(double latitude, double longitude, float elevation, String time) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.elevation = elevation;
        this.time = time;
    }

    public Location(int latitudeE6, int longitudeE6){
        this.mLatitude = (double)latitudeE6 / 1E6;
        this.mLongitude = (double)longitudeE6 / 1E6;
        elevation = -9999;
    }

    /**
     * With int coordinates this overload wins over the double one, so new Location(45, 6, 100)
     * means 0.000045 and 0.000006 degrees.
     */
    public Location(int latitudeE6, int longitudeE6, float elevation) {
        this.mLatitude = (double)latitudeE6 / 1E6;
        this.mLongitude = (double)longitudeE6 / 1E6;
        this.elevation = elevation;
    }

    public float getElevation() {
        return (float) elevation;
    }

    public void setElevation(float elevation) {
        this.elevation = elevation;
    }

    @Override
    public String toString() {
        // Appends only the elevation to Object's class@hash text.
        return super.toString() +elevation ;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getLatitudeE6() {
        return (int) (mLatitude * 1E6);
    }

    public int getLongitudeE6() {
        return (int) (mLongitude * 1E6);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public Object clone()  throws CloneNotSupportedException
    {
        // Builds the copy through a constructor rather than super.clone, so
        // CloneNotSupportedException is never thrown here; the copy shares the same time String.
        return new Location(this.mLatitude, this.mLongitude, this.elevation, this.time);
    }

}
