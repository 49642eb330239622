// Stand-in for Google Play services Maps v2: the plain view a GoogleMap paints on and takes touches from.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class MapSurface extends View {
    private final GoogleMap map;
    private final GestureDetector gestures;
    private boolean loaded;

    MapSurface(Context context, final GoogleMap map) {
        super(context);
        this.map = map;
        // No pinch zoom, rotation, tilt or fling is handled, though the real map handles all of
        // them.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                map.tap(new Point(Math.round(e.getX()), Math.round(e.getY())));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPress(new Point(Math.round(e.getX()), Math.round(e.getY())));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                map.scrollBy(dx, dy);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        map.refresh();
        // This fires at the first layout, not after the tiles finish rendering as in the real map.
        if (!loaded && w > 0 && h > 0) {
            loaded = true;
            post(map::loaded);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        map.draw(canvas);
    }
}
