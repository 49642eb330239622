/*
 * Keeps an ordered, mutable list of Location points and derives measures and new paths from it.
 * getLength and getDistance sum GeoUtils distances between consecutive points, ignoring elevation.
 * uniform and simplify copy the points into a JTS LineString with longitude as x and latitude as
 * y, so lengths and tolerances there are in degrees. Each then builds a fresh LocationPath from
 * the resampled or simplified vertices, and uniform takes elevations from the nearest original
 * point through getClosest.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.util.GeoUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Defines an ordered paths using a list of coordinates.
 *
 */
public class LocationPath implements Cloneable {
    private ArrayList<Location> mPath;

    /**
     * Construct an empty LocationPath.
     */
    public LocationPath() {
        mPath = new ArrayList<Location>();
    }

    /**
     * Construct an empty LocationPath with an a priori capacity of <code>count</code> 
     * coordinates.
     * 
     * @param count Initial capacity for the list of coordinates
     */
    public LocationPath(int count) {
        mPath = new ArrayList<Location>(count);
    }

    public int getSize() {
        return mPath.size();
    }

    /**
     *  Add a coordinate to the path.
     */
    public void addLocation(Location l) {
        mPath.add(l);
    }


    /**
     * Remove a coordinate from the path.
     */
    public void removeLocation(Location l) {
        mPath.remove(l);
    }



    /**
     * get the location at the specific index
     */
    public Location getLocationAtIndex(int position) {
        return mPath.get(position);
    }

    /**
     * Reverses in place, changing the order seen by every later call.
     */
    public void reverse() {
        Collections.reverse(mPath);
    }


    /** get the path length in meters **/

    public double getLength() {
        double length = 0;
        // Zero or one point leaves the loop unrun and returns 0; getDistance computes the same
        // sum.
        for (int i = 0; i < mPath.size() -1; i++) {
            length += GeoUtils.distanceBetween(mPath.get(i).getLatitude(), mPath.get(i).getLongitude(), mPath.get(i+1).getLatitude(), mPath.get(i+1).getLongitude());
        }
        return length;
    }

    public int getCountOfPoints() {
        return mPath.size();
    }

    

    /**
     * Samples countOfPoints positions at equal planar steps of length / countOfPoints degrees from
     * the first point, so the last sample lands one step short of the end: 4 points over 0.02
     * degrees sit at 0, 0.005, 0.01 and 0.015.
     */
    public LocationPath uniform(int countOfPoints) {
        Coordinate[] coords = new Coordinate[mPath.size()];
        for (int i = 0; i < mPath.size(); i++) {
            coords[i] = new Coordinate(mPath.get(i).getLongitude(), mPath.get(i).getLatitude(), mPath.get(i).getElevation());
        }
        GeometryFactory factory = new GeometryFactory();
        LineString ls = factory.createLineString(coords);
        LengthIndexedLine lil = new LengthIndexedLine(ls);
        LocationPath lp = new LocationPath(countOfPoints);
        double distance = ls.getLength();
        double step = distance / countOfPoints;
        for (int i = 0; i < countOfPoints; i++) {
            Coordinate coord = lil.extractPoint(i * step);
            Location l = new Location(coord.y, coord.x, (int) coord.z);
            Location closest = getClosest(l, false);
            // Elevation comes from the nearest original vertex, truncated toward zero (123.7
            // becomes 123), not from the interpolated z.
            lp.addLocation(new Location(coord.y, coord.x, (int) closest.getElevation()));
        }

        return lp;
    }

    public LocationPath simplify() {
        Coordinate[] coords = new Coordinate[mPath.size()];
        for (int i = 0; i < mPath.size(); i++) {
            Location li = mPath.get(i);
            coords[i] = new Coordinate(li.getLongitude(), li.getLatitude(), li.getElevation());
        }
        GeometryFactory factory = new GeometryFactory();
        // Douglas-Peucker drops vertices within 0.00005 degrees of the simplified line while
        // keeping both endpoints.
        LineString ls = (LineString) DouglasPeuckerSimplifier.simplify(factory.createLineString(coords), 0.00005);
        int countOfPoints = ls.getNumPoints();
        LocationPath lp = new LocationPath(countOfPoints);
        for (int i = 0; i < countOfPoints; i++) {
            Point p = ls.getPointN(i);
            // Only positions carry over: elevation becomes NaN and time reverts to empty.
            Location l = new Location(p.getY(), p.getX(), Float.NaN);
            lp.addLocation(l);
        }
        return lp;
    }

    /**
     * Get length of a path, without elevation taken into account
     * @return length in meters
     */
    public double getDistance() {

        double mDistance = 0.0;

        for(int i = 0 ; i< mPath.size()-1 ; i++){
            Location l0 = mPath.get(i);
            Location l1 = mPath.get(i+1);
            mDistance += GeoUtils.distanceBetween(l0.getLatitude(), l0.getLongitude(),
                    l1.getLatitude(), l1.getLongitude());
        }
        return mDistance;
    }

    public Location getClosest(Location l, boolean extrapolate) {

        if (extrapolate) {
            throw new IllegalArgumentException("Not yet handled");
        }

        int minIndex = -1;
        double minDistance = java.lang.Double.MAX_VALUE;

        for (int i = 0; i < mPath.size(); i++) {
            Location li = mPath.get(i);
            double distanceFromLocation = GeoUtils.distanceBetween(li.getLatitude(), li.getLongitude(), l.getLatitude(), l.getLongitude());
            // Using <= lets a later point win a tie, so of equally near points the last is
            // returned.
            if (distanceFromLocation <= minDistance) {
                minIndex = i;
                minDistance = distanceFromLocation;
            }
        }

        // Returns the stored Location itself; on an empty path minIndex stays -1 and get throws
        // IndexOutOfBoundsException.
        return mPath.get(minIndex);
    }

    @Override
    public Object clone()  throws CloneNotSupportedException
    {
        LocationPath newpath = new LocationPath();
        // The copy has its own list, so it can be reordered or resized without touching this path.
        // Both paths share the same Location objects, so setElevation on one shows in the other.
        newpath.mPath = new ArrayList<>(this.mPath);
        return newpath;
    }

}
