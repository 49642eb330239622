/*
 * Adapts the shared location manager to the map's location-source interface. activate enables
 * coarse accuracy and starts the manager if needed, deactivate stops it, and mEnabled records
 * which of the two ran last.
 */
package com.fenvelin.libs.maps.sources;

import android.location.Location;

import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.maps.GLocationSource;

public final class DefaultLocationSource implements GLocationSource {
	
	private boolean mEnabled = false;
	
	public void activate() {

		FenvelinLocationManager.getInstance().setCoarseAccuracyEnabled(true);
		FenvelinLocationManager.getInstance().startifneeded();
		mEnabled = true;
	}

	public void deactivate() {

		FenvelinLocationManager.getInstance().stopifneeded();
		mEnabled = false;
	}

	@Override
	public Location getLocation() {
		
		// A new Location is built on every call from the manager's current values. Each value
		// passes through a float cast, so the coordinates keep only float precision.
		Location l = new Location("FENVELIN");
		l.setAccuracy((float)FenvelinLocationManager.getInstance().getAccuracy());
		l.setLatitude((float)FenvelinLocationManager.getInstance().getLatitude());
		l.setLongitude((float)FenvelinLocationManager.getInstance().getLongitude());
		l.setAltitude((float)FenvelinLocationManager.getInstance().getAltitude());
		return l;
	}

	@Override
	public boolean isEnabled() {
		
		return mEnabled;
	}
}
