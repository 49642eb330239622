/*
 * A ScrollView with a flag that, when false, makes both interception and its own touch handling
 * return false.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view whose scrolling can be switched off, so a horizontal strip inside it can be
 * swiped without the page moving.
 */
public class LockableScrollView extends ScrollView {

	/**
	 * Scrolling is on until setScrollingEnabled(false).
	 */
	private boolean mScrollable = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setScrollingEnabled(boolean enabled) {
		mScrollable = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While locked the touches go to the children only.
		return mScrollable && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false while locked leaves the event unconsumed.
		return mScrollable && super.onTouchEvent(ev);
	}
}
