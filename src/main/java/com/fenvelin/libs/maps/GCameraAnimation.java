/*
 * A handle to a running camera animation that can be stopped.
 */
package com.fenvelin.libs.maps;

/**
 * A camera animation played by a map (see GMap.animate(GCameraAnimation)); the map stops it when
 * it clears its animations.
 */
public interface GCameraAnimation {
	void stop();
}
