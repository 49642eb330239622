/*
 * Contract for a map marker with position, title and description, icon, rotation, anchor, click
 * and callout control, auto-pan and a floating or flat type.
 */
package com.fenvelin.libs.maps.markers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.GLatLng;

public interface GMarker extends GVectorObject {
    GLatLng getPosition();
    void setPosition(GLatLng coordinates);
    String getTitle();
    void setTitle(String title);
    String getDescription();
    void setDescription(String description);
    Bitmap getIcon();
    void setIcon(Bitmap bp);
    float getRotation();
    void setRotation(float rotation);
    void setClickable(boolean clickable);
    boolean isClickable();

    boolean isCalloutEnabled();
    void setCalloutEnabled(boolean enabled);
    void showCallout();
    void hideCallout();

    boolean isAutoPan();
    void setAutoPan(boolean autoPan);

    /**
     * The anchor can be set as an object or as two doubles.
     */
    GAnchor getAnchor();
    void setAnchor(GAnchor ga);
    void setAnchor(double x, double y);

    GMarkerType getMarkerType();
    void setMarkerType(GMarkerType type);

}
