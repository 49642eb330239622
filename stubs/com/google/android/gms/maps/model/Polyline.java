// Stand-in for Google Play services Maps v2 (Polyline), written from the app's calls.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;

/**
 * Lines are always painted straight on screen here; Google's geodesic, pattern, joint and cap
 * settings are absent.
 */
public final class Polyline extends Shape {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<LatLng> points;
    private float width;
    private int color;

    public Polyline(GoogleMap map, PolylineOptions o) {
        super(map, "pl");
        points = new ArrayList<LatLng>(o.points);
        width = o.width;
        color = o.color;
        zIndex = o.zIndex;
        visible = o.visible;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
        changed();
    }

    public void setWidth(float width) {
        this.width = width;
        changed();
    }

    public void setColor(int color) {
        this.color = color;
        changed();
    }

    @Override
    public int layer() {
        return 1;
    }

    @Override
    public void draw(Canvas c, Projection p) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point pt = p.toScreenLocation(points.get(i));
            if (i == 0) path.moveTo(pt.x, pt.y);
            else path.lineTo(pt.x, pt.y);
        }
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeWidth(width);
        PAINT.setColor(color);
        c.drawPath(path, PAINT);
    }
}
