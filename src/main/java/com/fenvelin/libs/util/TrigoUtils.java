/*
 * Returns the smallest absolute angle between two headings in degrees; for example, 350 and 10
 * give 20.
 */
package com.fenvelin.libs.util;

public class TrigoUtils {

    public static double differenceBetweenAngles(double angle1,double angle2){
        angle1=Math.toRadians(angle1);
        angle2=Math.toRadians(angle2);
        double x= Math.atan2(Math.sin(angle1-angle2), Math.cos(angle1-angle2));
        return Math.toDegrees(Math.abs(x));
    }
}
