/*
 * Contract for a bitmap placed on the map, anchored at a point with a width and height, or
 * stretched over a bounding box, with rotation.
 */
package com.fenvelin.libs.maps.markers;

import android.graphics.Bitmap;

import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GLatLng;

public interface GMapDrawable extends GVectorObject {
    Bitmap getImage();
    void setImage(Bitmap bp);
    float getRotation();
    void setRotation(float rotation);

    GLatLng getPosition();

    GAnchor getAnchor();
    void setAnchor(GAnchor anchor);
    void setAnchor(double x, double y);

    void setPosition(GLatLng pos, float width, float height);
    void setPosition(BBOX pos);


}
