/*
 * Callbacks from AltitudeSmoother: makeSmooth calls onSmoothCompleted after a successful branch
 * and onSmoothFailed when it throws. The REASON codes are the values for onPointIgnored's reason
 * argument.
 */
package com.fenvelin.libs.math;

import com.fenvelin.libs.maps.compatibility.GeoPoint;

public interface AltitudeSmootherListener {

	public final static int REASON_TOO_HIGH = 1;
	public final static int REASON_TOO_LOW = 2;
	public final static int REASON_TOO_FAR = 3;
	public final static int REASON_ERROR = 4;
	public void onPointIgnored(GeoPoint point, int reason);
	public void onSmoothCompleted();
	public void onSmoothFailed();
}
