package com.fenvelin.libs.maps.impl.google.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * A wrapper that tracks touches on the map and notifies its listener
 * after user interactions and when the layout is ready.
 */
public class TouchableWrapper extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener
{
    /**
     * A touch counts as a user interaction only after it has lasted longer than this many
     * milliseconds since ACTION_DOWN.
     */
    private static final long SCROLL_TIME = 200L;
    private TouchWrapperListener mTouchWrapperListener;

    /**
    * true if the map has been touched
    */
    private boolean mMapIsTouched = false;

    /**
     * true if the map's layout is ready
     */
    private boolean mMapLayoutIsReady = false;

    private long lastTouched = 0;

    /**
     * Every constructor registers the global layout listener, so wrappers inflated from XML
     * also call onMapReady.
     */
    public TouchableWrapper(Context context) {
        super(context);
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public TouchableWrapper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public TouchableWrapper(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setListener(TouchWrapperListener listener)
    {
        mTouchWrapperListener = listener;
    }

    /**
     * The event is always passed on to the map after tracking, so the wrapper observes touches
     * without consuming them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        long now = SystemClock.uptimeMillis();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouched = SystemClock.uptimeMillis();
                mMapIsTouched = true;
                break;

            case MotionEvent.ACTION_UP:
                // finger lifted

                mMapIsTouched = false;
                // A listener must be set before touches arrive, or this throws
                // NullPointerException. For example, a 150 ms tap raises nothing, while a 300 ms
                // drag raises the callback on every move and again on release.
                if(now-lastTouched > SCROLL_TIME) mTouchWrapperListener.onUpdateMapAfterUserInteraction();
                break;
            case MotionEvent.ACTION_MOVE:

                if(now-lastTouched > SCROLL_TIME) mTouchWrapperListener.onUpdateMapAfterUserInteraction();

                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    public boolean isMapTouched() {
        return mMapIsTouched;
    }

    /**
     * Global layout can fire many times, so onMapReady may be called repeatedly, and a listener
     * must be set before the first layout pass.
     */
    @Override
    public void onGlobalLayout()
    {
        mMapLayoutIsReady = true;
        this.mTouchWrapperListener.onMapReady();
    }

    public boolean isMapLayoutReady() {
        return mMapLayoutIsReady;
    }
}
