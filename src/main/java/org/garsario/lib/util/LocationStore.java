/*
 * Builds an android Location from one of nine fixed integer ids, each tied to hard-coded latitude
 * and longitude values. Only the coordinates are set, under the provider name "Custom", so
 * altitude, time and accuracy keep the values a new Location starts with.
 */
package org.garsario.lib.util;

import android.location.Location;

public class LocationStore {

    /**
     * Ids 1 to 9 are the only values with coordinates in buildLocation. The switch lists them in a
     * different order, which does not affect the result.
     */
    public static final int LOCATION_LIEGE = 1;
    public static final int LOCATION_MEDEL = 2;
    public static final int LOCATION_STARAPIC = 3;
    public static final int LOCATION_NEYWORK = 4;
    public static final int LOCATION_TUWIEN = 5;
    public static final int LOCATION_BOZEN = 6;
    public static final int LOCATION_PARIS = 7;
    public static final int LOCATION_FLEMALLE = 8;
    public static final int LOCATION_VDL = 9;
    
    public static final String TAG = IconStore.class.getName();

    public static Location buildLocation(int locationId) {
        // Every returned location carries the same provider name, whatever the id.
        Location location = new Location("Custom");
        // These zeros are what reach the setters when no case below matches.
        double latitude = 0;
        double longitude = 0;
        
        // There is no default branch. Any id without a case below yields latitude 0 and longitude 0.
        switch(locationId) {
            case LOCATION_LIEGE:
                latitude = 50.632557;
                longitude = 5.579666;
                break;
            case LOCATION_BOZEN:
                latitude = 46.480302;
                longitude = 11.296005;
                break;
            case LOCATION_FLEMALLE:
                latitude = 50.607806;
                longitude = 5.480517;
                break;
            case LOCATION_PARIS:
                latitude = 48.856913;
                longitude = 2.350715;
                break;
            case LOCATION_MEDEL:
                latitude = 46.632465;
                longitude = 8.904419;
                break;
            case LOCATION_STARAPIC:
                latitude = 50.596965;
                longitude = 5.56502;
                break;
            case LOCATION_NEYWORK:
                latitude = 40.731510;
                longitude = -73.991547;
                break;
            case LOCATION_TUWIEN:
                latitude =  48.196349;
                longitude = 16.368653;
                break;
            case LOCATION_VDL:
                latitude =  50.125446;
                longitude = 5.187553;
                break;
        }
        // For example, LOCATION_PARIS sets latitude 48.856913 and longitude 2.350715 here.
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        
        return location;
    } 
	
}
