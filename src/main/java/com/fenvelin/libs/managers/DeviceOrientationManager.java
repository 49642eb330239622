/*
 * Decides whether the device is a tablet by whether its natural orientation is landscape.
 */
package com.fenvelin.libs.managers;

import android.app.Activity;
import android.view.Display;
import android.view.Surface;

public class DeviceOrientationManager {
	public static boolean isTablet(Activity ctx) {  
		boolean tablet = true;
		
		
		Display disp = ctx.getWindowManager().getDefaultDisplay();
		// At rotation 0 or 180 the display shows its natural axes, so wider than tall means
		// tablet: 1280x800 is a tablet, 800x1280 is not, and a square screen never counts.
		if(disp.getOrientation()==Surface.ROTATION_0 || disp.getOrientation()==Surface.ROTATION_180)
		{
			if(disp.getWidth() <= disp.getHeight())
			{
				tablet = false;
			}
		}
		else
		{
			if(disp.getHeight() <= disp.getWidth())
			{
				tablet = false;
			}
		}
		   
		return tablet;
	}
}
