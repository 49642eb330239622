/*
 * Stand-in for the ShowcaseView library (see OnShowcaseEventListener): an overlay laid over the
 * activity's content with a title, a text, a main button and a skip button, pointing at a target.
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {
	private final TextView title;
	private final TextView text;
	private final Button button;
	private final Button skipButton;
	private OnShowcaseEventListener listener;
	private View.OnClickListener buttonClick;
	private boolean blocksTouches;
	private boolean hideOnTouchOutside;
	private Target target;
	private float scaleMultiplier = 1f;
	private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

	ShowcaseView(Activity activity) {
		super(activity);
		// A flat dim covers the whole content, whereas the library dims everything except a
		// cut-out around the target.
		setBackgroundColor(0xCC000000);
		ring.setStyle(Paint.Style.STROKE);
		ring.setStrokeWidth(6);
		ring.setColor(0xFFFFFFFF);
		LinearLayout box = new LinearLayout(activity);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(24, 24, 24, 24);
		title = new TextView(activity);
		title.setTextColor(0xFFFFFFFF);
		title.setTextSize(20);
		text = new TextView(activity);
		text.setTextColor(0xFFFFFFFF);
		button = new Button(activity);
		button.setText(android.R.string.ok);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (buttonClick != null) buttonClick.onClick(v);
				else hide();
			}
		});
		skipButton = new Button(activity);
		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hide();
				if (listener != null) listener.onShowcaseViewCancel(ShowcaseView.this);
			}
		});
		box.addView(title);
		box.addView(text);
		box.addView(button);
		box.addView(skipButton);
		addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}

	/** Rings the target over the overlay, where it has a place. */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Point p = target == null ? null : target.getPoint();
		if (p != null) {
			int[] origin = new int[2];
			getLocationInWindow(origin);
			canvas.drawCircle(p.x - origin[0], p.y - origin[1], 60 * scaleMultiplier, ring);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (listener != null) listener.onShowcaseViewTouch(this);
			if (hideOnTouchOutside) hide();
		}
		return blocksTouches;
	}

	public void setScaleMultiplier(float scaleMultiplier) {
		this.scaleMultiplier = scaleMultiplier;
	}

	public void setBlocksTouches(boolean blocksTouches) {
		this.blocksTouches = blocksTouches;
	}

	public void setOnShowcaseEventListener(OnShowcaseEventListener listener) {
		this.listener = listener;
	}

	public void setTarget(Target target) {
		this.target = target;
	}

	public void setContentTitle(CharSequence value) {
		title.setText(value);
	}

	public void setContentText(CharSequence value) {
		text.setText(value);
	}

	public void setStyle(int style) {
		// the overlay keeps its plain look
	}

	public void setButtonText(CharSequence value) {
		button.setText(value);
	}

	public void showSkipButton() {
		skipButton.setVisibility(VISIBLE);
	}

	public void hideSkipButton() {
		skipButton.setVisibility(GONE);
	}

	public void setSkipButtonText(CharSequence value) {
		skipButton.setText(value);
	}

	public void overrideButtonClick(View.OnClickListener listener) {
		this.buttonClick = listener;
	}

	/**
	 * Appears at once with no fade-in, unlike the library.
	 */
	public void show() {
		setVisibility(VISIBLE);
		if (listener != null) listener.onShowcaseViewShow(this);
	}

	/**
	 * Hides at once and fires both callbacks within this call, unlike the library, which fades out
	 * first and fires onShowcaseViewDidHide only when the fade ends.
	 */
	public void hide() {
		if (listener != null) listener.onShowcaseViewHide(this);
		setVisibility(GONE);
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
		if (listener != null) listener.onShowcaseViewDidHide(this);
	}

	public static class Builder {
		private final Activity activity;
		private final ShowcaseView view;

		public Builder(Activity activity) {
			this.activity = activity;
			this.view = new ShowcaseView(activity);
		}

		public Builder setContentTitle(CharSequence value) {
			view.setContentTitle(value);
			return this;
		}

		public Builder setContentText(CharSequence value) {
			view.setContentText(value);
			return this;
		}

		public Builder setStyle(int style) {
			view.setStyle(style);
			return this;
		}

		public Builder hideOnTouchOutside() {
			view.hideOnTouchOutside = true;
			return this;
		}

		/** Lays the showcase over the activity's content and shows it. */
		public ShowcaseView build() {
			((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view.show();
			return view;
		}
	}
}
