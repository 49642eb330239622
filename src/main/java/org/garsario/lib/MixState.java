/*
 * Carries the bearing OverlayManager last received and hands it to markers on a click check;
 * PROCESSING and DONE are its status codes.
 */
package org.garsario.lib;

/**
 * State of the AR view: where the marker download stands and which way the camera looks.
 */
public class MixState {

	public static final int PROCESSING = 1;
	public static final int DONE = 2;

	private float m_CurBearing;

	/**
	 * @return the compass bearing the camera looks to, in degrees (0 = north, 90 = east)
	 */
	public float getCurBearing() {
		return m_CurBearing;
	}

	public void setCurBearing(float bearing) {
		m_CurBearing = bearing;
	}
}
