/*
 * Holds a latitude/longitude pair in degrees with an elevation and a time string, and converts to
 * and from integer micro-degree (E6) values: the int constructors divide by 1E6 and the E6 getters
 * multiply by 1E6 and truncate.
 */
package com.fenvelin.libs.maps;

import android.provider.BaseColumns;

import java.io.Serializable;

/**
 *
 * Geographical coordinates expressed in degrees
 *
 */
public class GLatLng implements Serializable, BaseColumns {
    private static final long serialVersionUID = -6689455374405295972L;
    double mLatitude = 0.0;
    double mLongitude = 0.0;
    /**
     * -9999 stays as the elevation for any instance built without one.
     */
    float elevation = -9999;
    String time = "";

    public GLatLng(double latitude, double longitude){
        this.mLatitude = latitude;
        this.mLongitude = longitude;
    }

    public GLatLng(double latitude, double longitude, int elevation) {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.elevation = elevation;
    }

    /**
     * The E6 overloads take int coordinates, so new GLatLng(45, 6) means 0.000045 and 0.000006
     * degrees.
     */
    public GLatLng(int latitudeE6, int longitudeE6){
        this.mLatitude = (double)latitudeE6 / 1E6;
        this.mLongitude = (double)longitudeE6 / 1E6;
        elevation = -9999;
    }
    public GLatLng(int latitudeE6, int longitudeE6, int elevation) {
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
        // Appends only the elevation to Object's class@hash text; the coordinates are not printed.
        return super.toString() +elevation ;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getLatitudeE6() {
        // The int cast truncates toward zero: -1.2345678 degrees gives -1234567.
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
}
