/*
 * Callback for objects told when the device goes online or offline.
 */
package com.fenvelin.libs.maps.compatibility;

public interface OnlineListener {

	/**
	 * called when the online/offline state of the device is switching
	 */
	public void onOnlineSwitch();

}
