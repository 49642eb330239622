/*
 * Adapts the shared compass manager to the map's orientation-source interface. activate and
 * deactivate start or stop the compass if needed and set mEnabled, while getOrientation reads the
 * compass value directly.
 */
package com.fenvelin.libs.maps.sources;

import com.fenvelin.libs.geo.CompassManager;
import com.fenvelin.libs.maps.GOrientationSource;

public final class DefaultOrientationSource implements GOrientationSource {
	
	private boolean mEnabled = false;
	
	public void activate() {

		CompassManager.getInstance().startifneeded();
		mEnabled = true;
	}

	public void deactivate() {

		CompassManager.getInstance().stopifneeded();
		mEnabled = false;
	}

	@Override
	public double getOrientation() {
		return CompassManager.getInstance().getOrientation();
	}

	@Override
	public boolean isEnabled() {
		
		return mEnabled;
	}

}
