// Stand-in for Google Play services Maps v2: common part (not a class of Google's API) of what a GoogleMap
// keeps and paints: markers, lines, circles, ground overlays and tile overlays.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Shape {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    protected final GoogleMap map;
    private final String id;
    protected float zIndex;
    protected boolean visible = true;

    protected Shape(GoogleMap map, String idPrefix) {
        this.map = map;
        this.id = idPrefix + COUNTER.getAndIncrement();
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.shapeChanged(this, true);
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        changed();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    protected void changed() {
        map.shapeChanged(this, false);
    }

    /** paint order: tile overlays (0), then ground overlays, lines and circles (1), then markers (2) */
    public abstract int layer();

    public abstract void draw(Canvas canvas, Projection projection);
}
