// Stand-in for Google Play services Maps v2 (Marker), written from the app's calls: an icon (or a red drop
// for the default pin) placed by its anchor on its position, with an info window of title and snippet.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

/**
 * Unlike Google's Marker, only getPosition and isInfoWindowShown read values back here; getTitle,
 * getSnippet and getRotation are absent, as are the alpha, draggable and flat settings.
 */
public final class Marker extends Shape {
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private float anchorU, anchorV, rotation;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions o) {
        super(map, "m");
        position = o.position;
        title = o.title;
        snippet = o.snippet;
        icon = o.icon;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
        rotation = o.rotation;
        visible = o.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed();
    }

    public void setTitle(String title) {
        this.title = title;
        changed();
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        changed();
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        changed();
    }

    /** shows nothing when the marker has neither title nor snippet */
    public void showInfoWindow() {
        infoWindowShown = title != null || snippet != null;
        changed();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public int layer() {
        return 2;
    }

    private RectF iconRect(Projection p) {
        Point pt = p.toScreenLocation(position);
        boolean own = icon != null && icon.bitmap != null;
        float w = own ? icon.bitmap.getWidth() : 24, h = own ? icon.bitmap.getHeight() : 36;
        return new RectF(pt.x - anchorU * w, pt.y - anchorV * h, pt.x + (1 - anchorU) * w, pt.y + (1 - anchorV) * h);
    }

    private RectF infoRect(RectF iconRect) {
        PAINT.setTextSize(14);
        float w = Math.max(title == null ? 0 : PAINT.measureText(title), snippet == null ? 0 : PAINT.measureText(snippet)) + 16;
        float h = (title != null && snippet != null ? 2 : 1) * 18 + 10;
        return new RectF(iconRect.centerX() - w / 2, iconRect.top - 4 - h, iconRect.centerX() + w / 2, iconRect.top - 4);
    }

    @Override
    public void draw(Canvas c, Projection p) {
        RectF r = iconRect(p);
        c.save();
        c.rotate(rotation, r.left + anchorU * r.width(), r.top + anchorV * r.height());
        if (icon != null && icon.bitmap != null) {
            c.drawBitmap(icon.bitmap, null, r, null);
        } else {
            PAINT.setStyle(Paint.Style.FILL);
            PAINT.setColor(Color.RED);
            c.drawOval(r, PAINT);
        }
        c.restore();
        // Google's map floats the info window above every marker, but here the box is painted with
        // its own marker, so a marker painted after it can cover it.
        if (infoWindowShown) {
            RectF box = infoRect(r);
            PAINT.setStyle(Paint.Style.FILL);
            PAINT.setColor(Color.WHITE);
            c.drawRect(box, PAINT);
            PAINT.setColor(Color.BLACK);
            float y = box.top + 20;
            for (String line : new String[] { title, snippet }) {
                if (line != null) {
                    c.drawText(line, box.left + 8, y, PAINT);
                    y += 18;
                }
            }
        }
    }

    /** stand-in hook for taps: 2 on the shown info window, 1 on the icon, 0 elsewhere */
    public int hit(Point tap, Projection p) {
        RectF r = iconRect(p);
        if (infoWindowShown && infoRect(r).contains(tap.x, tap.y)) return 2;
        return r.contains(tap.x, tap.y) ? 1 : 0;
    }
}
