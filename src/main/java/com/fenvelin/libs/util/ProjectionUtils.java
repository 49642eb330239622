/*
 * Projects a point onto a track of GeoPointer vertices and finds the nearest segment.
 * GetClosestPoint also gives the segment's start vertex and the distance to the projected point.
 * Direction maps three direction states to string resources of the application.
 */
package com.fenvelin.libs.util;

import com.fenvelin.libs.app.App;
import com.fenvelin.parser.GeoPointer;

import java.util.Vector;

public class ProjectionUtils {

    /**
     * Tests segments (i, i+1) for i from index1 up to index2-1, so index2 must not exceed
     * track.size()-1. Segments are ranked by LineUtils distance, while the cutoff uses GeoUtils
     * distance. The result array holds {projected point, segment start, distance} as a Double, or
     * null when no segment qualified.
     */
    public static Object[] GetClosestPoint(Vector<GeoPointer> track,int index1,int index2,GeoPointer geoPointer,boolean checkMaxDistanceValue) {
        double minDist = Double.POSITIVE_INFINITY;
        Object[] result = new Object[3];
        for (int i = index1; i < index2; i++) {
            GeoPointer geoPointerA = track.get(i);
            GeoPointer geoPointerB = track.get(i + 1);
            double calculatedDistance = LineUtils.PointToSegmentDistance(geoPointer, geoPointerA, geoPointerB);
            if (calculatedDistance < minDist) {
                GeoPointer tmp = LineUtils.ClosestPointOnSegment(geoPointer, geoPointerA, geoPointerB);
                double distanceProjectedPointRealPoint = GeoUtils.distanceBetween(geoPointer.getLatitude(), geoPointer.getLongitude(), tmp.getLatitude(), tmp.getLongitude());
                if (!checkMaxDistanceValue || distanceProjectedPointRealPoint <= DISTANCE_MAX) {
                    minDist = calculatedDistance;
                    result[0] = tmp;
                    result[1] = geoPointerA;
                    result[2] = distanceProjectedPointRealPoint;
                }
            }
        }
        return result[0] == null ? null : result;
    }

    private static final int DISTANCE_MAX = 40;

    /**
     * Ids are resolved once, when the enum class is first initialised, so App must already hold
     * its application; toString looks up the text on each call.
     */
    public enum Direction {
        CORRECT_DIRECTION(App.getApplication().getResources().getIdentifier("direction_correct", "string", App.getApplication().getPackageName())),
        OPPOSITE_DIRECTION(App.getApplication().getResources().getIdentifier("direction_opposite", "string", App.getApplication().getPackageName())),
        UNKNOWN_DIRECTION(App.getApplication().getResources().getIdentifier("direction_unknown", "string", App.getApplication().getPackageName()));

        private int resId;

        Direction(int id) {
            resId = id;
        }

        public String toString() {
            return App.getApplication().getResources().getString(resId);
        }
    }
}
