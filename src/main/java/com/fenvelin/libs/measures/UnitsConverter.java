package com.fenvelin.libs.measures;

import java.util.Locale;

public class UnitsConverter {

	/**
	 * Format degree in DD to format degree-minute-second
	 * @param val value in degree
	 * @return formated value, for example : 46°59'15.00"
	 */
	public static String formatDegreeMinuteSecond(double val) {
        int d, m, sign = 1;
        double s, tmp=0;

        if (val < 0) 
        {
            sign = -1;
        }
        val = Math.abs(val); 

        d = (int) val;
        // Minutes are truncated, not rounded; any remainder goes into seconds.
        m = (int) (60 * (val - d ));

        tmp = val - d;
        tmp = tmp - m / 60.;
        s = 3600. * tmp;

        if(sign==-1) return String.format(Locale.getDefault(),"-%d°%d'%.2f\"",d,m,s);
        else return String.format(Locale.getDefault(),"%d°%d'%.2f\"",d,m,s);
    }	
	 
	/**
	 * 1 km/h is 0.539957 knots, so 100 km/h gives about 54.0 knots.
	 */
	public static double convertKmphToKnots(double kmph){
		return 0.539957 * kmph;
	}
	
	/**
	 * Same factor as for speed: 1 km is 0.539957 nautical miles.
	 */
	public static double convertKmToNM(double km){
		return 0.539957 * km;
	}
}
