/*
 * Converts between density-independent units and pixels using the display density, read once at
 * class load, with a fallback of 1 when resources are not yet available.
 */
package com.fenvelin.libs;

import com.fenvelin.FenvelinApplication;

public class DPI
{

	private static float SCALE=1;
	static
	{
		try 
		{
			DPI.SCALE =  FenvelinApplication.getGlobalResources().getDisplayMetrics().density;
		}
		catch(NullPointerException exc)
		{
			DPI.SCALE = 1;
		}
		
		
	}

	public static int toPixels(float dpi) {
		return (int)(dpi * SCALE);
	}
	
	public static int toPixels(double dpi) {
		return (int)(dpi * SCALE);
	}
	
	public static double toDPI(int pixels) {
		return (int)(pixels / SCALE);
	}

}
