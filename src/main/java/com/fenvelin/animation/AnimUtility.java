/*
 * Builds 500 ms slide animations for a top and a bottom toolbar, with pixel offsets computed from
 * the bar's current height, so the bar must already be laid out when a builder is called. Each
 * show animation runs the vertical path of the matching hide animation in reverse.
 */
package com.fenvelin.animation;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

public class AnimUtility {

	public static Animation getTopToolBarHideAnimation(final LinearLayout topBar) {

		// A 100 px bar moves from 1 to -105, which is five pixels more than its own height above
		// its resting place.
		TranslateAnimation animation = new TranslateAnimation(
				1, 1,
				1,
				-(topBar.getHeight() + 5));
		animation.setDuration(500);
		return animation;
	}

	public static Animation getTopToolBarShowAnimation(final LinearLayout topBar) {

		TranslateAnimation animation = new TranslateAnimation(
				0, 0,
				(-(topBar.getHeight() + 5)),
				1);
		animation.setDuration(500);
		return animation;
	}
	
	public static Animation getBottomToolBarShowAnimation(
			final LinearLayout bottomBar, int windowHeight) {

		TranslateAnimation animation = new TranslateAnimation(
				0, 0,
				windowHeight - bottomBar.getHeight() - 5,
				1);
		animation.setDuration(500);
		return animation;
	}

	public static Animation getBottomToolBarHideAnimation(
			final LinearLayout bottomBar, int windowHeight) {
		TranslateAnimation animation = new TranslateAnimation(
				1, 1,
				1,
				windowHeight - bottomBar.getHeight() - 5);
		animation.setDuration(500);
		return animation;
	}

}
