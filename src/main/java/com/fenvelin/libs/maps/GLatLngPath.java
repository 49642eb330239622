package com.fenvelin.libs.maps;

import java.util.ArrayList;

/**
 * Defines an ordered paths using a list of coordinates.
 *
 */
public class GLatLngPath {
    private final ArrayList<GLatLng> mCoordinates;

    /**
     * Construct an empty GLatLngPath.
     */
    public GLatLngPath() {
        mCoordinates = new ArrayList<GLatLng>();
        
    }

    /**
     * Construct an empty GLatLngPath with an a priori capacity of <code>count</code> 
     * coordinates.
     * 
     * @param count Initial capacity for the list of coordinates
     */
    public GLatLngPath(int count) {
        mCoordinates = new ArrayList<GLatLng>(count);

    }

    /**
     * Construct a GLatLngPath from a list
     * 
     * @param coordinates ArrayList of the defining coordinates
     */
    public GLatLngPath(ArrayList<GLatLng> coordinates) {
        // Keeps the given list itself, so later changes through this path and through the caller's
        // list affect each other.
        mCoordinates = coordinates;
    }


    /**
     *  Add a coordinate to the path.
     */
    public GLatLngPath addPoint(GLatLng latLng) {
        mCoordinates.add(latLng);
        return this;
    }


    /**
     * Remove a coordinate from the path.
     */
    public GLatLngPath removePoint(GLatLng latLng) {
        // Removes only the first element equal to latLng; GLatLng does not override equals, so
        // this matches the same instance only.
        mCoordinates.remove(latLng);
        return this;
    }

    /**
     * Append coordinates from an array.
     * 
     * @param coordinates Array with definition coordinates
     */
    public GLatLngPath putArray(GLatLng[] coordinates) {
        for (int i = 0; i < coordinates.length; i++) {
            mCoordinates.add(coordinates[i]);
        }
        return this;
    }

    /**
     * Append coordinates from a list.
     * 
     * @param coordinates A list with the coordinates to add.
     */
    public GLatLngPath putVector(ArrayList<GLatLng> coordinates) {
        for (int i = 0; i < coordinates.size(); i++) {
            mCoordinates.add(coordinates.get(i));
        }
        return this;
    }

    /**
     * Return the coordinates that define this GLatLngPath.
     */
    public ArrayList<GLatLng> getCoordinates() {
        // Returns the internal list, not a copy; changes to it alter this path.
        return mCoordinates;
    }
    /**
     * Return the array coordinates that define this GLatLngPath.
     */
    
    public GLatLng[] getArrayCoordinates(){
      // The array is sized exactly, so toArray fills it instead of allocating a new one.
      GLatLng contents[] = new GLatLng[mCoordinates.size()];
      mCoordinates.toArray(contents);
      return contents;
    }

    /**
     * Return the native path object associated with this GLatLngPath, if any.
     */
    public Object getNative() {
        // Always null here; no native path is attached.
        return null;
    }

}
