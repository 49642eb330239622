package com.fenvelin.libs.util;

/**
 * This class contains useful methods to display data
 */
public class DisplayUtils {
    /**
     * Rounds half up at the given number of decimals, e.g. 3.14159 with 2 gives 3.14, but
     * String.valueOf drops trailing zeros, so 2.5 stays "2.5".
     */
    public static String doubleToString(double value,int decimal) {
        int div=(int) Math.pow(10,decimal);
        value = (double) Math.round(div * value) / div;
        return String.valueOf(value);
    }
}
