/*
 * Stand-in for the ShowcaseView library (com.github.amlcurran.showcaseview) in the variant the
 * application was written for (skip button, touch and cancel events), which no registry serves:
 * only the members the application calls.
 */
package com.github.amlcurran.showcaseview;

public interface OnShowcaseEventListener {
	void onShowcaseViewHide(ShowcaseView showcaseView);

	void onShowcaseViewDidHide(ShowcaseView showcaseView);

	void onShowcaseViewShow(ShowcaseView showcaseView);

	/** The user touched the overlay outside its buttons. */
	void onShowcaseViewTouch(ShowcaseView showcaseView);

	/** The user skipped the showcase. */
	void onShowcaseViewCancel(ShowcaseView showcaseView);
}
