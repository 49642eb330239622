// Stand-in for Google Play services Maps v2 (Circle), written from the app's calls: a circle of a radius in
// meters around its center.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

/**
 * Unlike Google's Circle, there are no getters such as getCenter or getRadius here, only setters.
 */
public final class Circle extends Shape {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor, fillColor;

    public Circle(GoogleMap map, CircleOptions o) {
        super(map, "ci");
        center = o.center;
        radius = o.radius;
        strokeWidth = o.strokeWidth;
        strokeColor = o.strokeColor;
        fillColor = o.fillColor;
        zIndex = o.zIndex;
        visible = o.visible;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        changed();
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        changed();
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        changed();
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        changed();
    }

    @Override
    public int layer() {
        return 1;
    }

    @Override
    public void draw(Canvas c, Projection p) {
        Point pc = p.toScreenLocation(center);
        // one degree of latitude is about 111320 m
        Point pn = p.toScreenLocation(new LatLng(center.latitude + radius / 111320, center.longitude));
        float r = (float) Math.hypot(pn.x - pc.x, pn.y - pc.y);
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(fillColor);
        c.drawCircle(pc.x, pc.y, r, PAINT);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(strokeWidth);
        PAINT.setColor(strokeColor);
        c.drawCircle(pc.x, pc.y, r, PAINT);
    }
}
