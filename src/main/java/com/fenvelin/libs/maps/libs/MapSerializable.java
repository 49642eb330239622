/*
 * Contract for objects that save and reload their app settings.
 */
package com.fenvelin.libs.maps.libs;

public interface MapSerializable {

    void saveAppSettings();

    void loadAppSettings();
	
}
