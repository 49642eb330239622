/*
 * Hands out a new camera animation on each call.
 */
package com.fenvelin.libs.maps.anim;

import com.fenvelin.libs.maps.GCameraAnimation;

public interface CameraAnimationFactory {

	public GCameraAnimation newAnimation();

}
