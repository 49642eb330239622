/*
 * Shows a full-screen slideshow of images whose links arrive in the launching intent, one
 * ImageView per link inside a ViewFlipper. An ImageDiapositive downloads images by index and calls
 * back with each drawable, which is placed in the view of the same index. Horizontal flings move
 * one image at a time, keeping curPos in step with the flipper and requesting that image's
 * download. Each touch shows the title bar and arms a timer whose tick hides it again through a
 * main-thread Handler.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.ImageDiapositive;
import com.fenvelin.libs.WorkFlowInterface;
import com.sity.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DiapositiveScreen extends Activity {
	/**
	 * Message code the timer sends to the handler; the TimerTask below sends the literal 100,
	 * which equals this value.
	 */
	public static final int HANDLE_HIDE_UI = 100;
	
	public static final String TAG = DiapositiveScreen.class.getName();

	LinearLayout layoutTitle;
	TextView txtTitle;
	
	ImageButton btnClose;
	
	/**
	 * Index of the image currently shown; it must move with every showNext/showPrevious so the
	 * counter and download requests match the visible child.
	 */
	int curPos;
	
	ArrayList<ImageView> imageViews;

	ViewFlipper viewFlipper;
	
	Animation animFlipInForeward; 
	Animation animFlipOutForeward;
	Animation animFlipInBackward;
	Animation animFlipOutBackward;
	
	ProgressBar prgDiapositive;
	
	ImageDiapositive mIDia;
	
	Timer timerHideUI;
	
	/**
	 * Created during construction on the main thread, so it runs on the main looper and can change
	 * views that the Timer thread cannot touch.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLE_HIDE_UI) {
				layoutTitle.setVisibility(View.GONE);
				// Cancelling on the first tick makes the fixed-rate timer act as a one-shot: the
				// bar hides once, 5 seconds after the last touch.
				if (timerHideUI != null) {
					timerHideUI.cancel();	
					timerHideUI = null;
				}	
			}
		}
	};
	
	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}

	private void loadComponents() {
		btnClose = (ImageButton) findViewById(R.id.btnClose);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
	
		prgDiapositive = (ProgressBar) findViewById(R.id.prgDiapositive);
		
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);

		// Forward animations enter from the right and leave to the left for the next image; the
		// backward pair mirrors them for the previous one.
		animFlipInForeward = AnimationUtils.loadAnimation(this,	R.anim.enter_right_animation);
		animFlipOutForeward = AnimationUtils.loadAnimation(this,	R.anim.leave_left_animation);
		animFlipInBackward = AnimationUtils.loadAnimation(this,	R.anim.enter_left_animation);
		animFlipOutBackward = AnimationUtils.loadAnimation(this,	R.anim.leave_right_animation);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		setContentView(R.layout.diapositive);
		
		imageViews = new ArrayList<ImageView>();

		loadComponents();

		Intent in = getIntent();
		// The intent must carry the "imageLinks" array; its length fixes the number of views and
		// the total shown in the counter.
		String[] imagesUrl = in.getStringArrayExtra("imageLinks");
		
		imageViews.ensureCapacity(imagesUrl.length);

		// Views are added in link order, so flipper child i, imageViews entry i and download index
		// i all refer to the same link.
		for (int i = 0; i < imagesUrl.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			viewFlipper.addView(iv);
			imageViews.add(iv);
		}
		
		//Il faut mettre l'affichage du titre au premier plan
		layoutTitle.bringToFront();
		txtTitle.bringToFront();
		btnClose.bringToFront();
		
		int selected = in.getIntExtra("selected", 0);
		in.getStringExtra("title");
		// The counter is 1-based: selected 0 with 5 links shows "1/5".
		txtTitle.setText(selected + 1 + "/" + imagesUrl.length);
		
		int trackid = in.getIntExtra("trackid", -1);
		
		curPos = selected;
		if (mIDia == null) {
			mIDia = new ImageDiapositive(trackid);
			mIDia.putLinks(imagesUrl);
			mIDia.prioritize(selected);
			// Start the flipper on the selected image
			viewFlipper.setDisplayedChild(selected);
			mIDia.setWorkFlowInterface(new WorkFlowInterface() {
				@Override
				public void onNewImageDownloaded(Drawable drawableFormUrl, int number) {
					// Index number comes from the downloader and selects the view for that link;
					// the progress bar hides on any finished image.
					prgDiapositive.setVisibility(View.GONE);
					imageViews.get(number).setImageDrawable(drawableFormUrl);
				}
				
				@Override
				public void onNoImageRetreived() {
				}
				
				@Override
				public void onImageClicked(String link) {
				}
				
				@Override
				public void onError() {
				}
			});
		}
		// Requests the starting image; later images are requested one at a time as the user
		// swipes.
		mIDia.runDownloadImageAsync(selected);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void SwipeRight() {
		// Stops at the first image; otherwise steps back with the backward animations and requests
		// the now visible image.
		if (curPos > 0) {
			viewFlipper.setInAnimation(animFlipInBackward);
			viewFlipper.setOutAnimation(animFlipOutBackward); 
			viewFlipper.showPrevious();
			curPos--;
			//Afficher le prog
			prgDiapositive.setVisibility(View.VISIBLE);
			mIDia.runDownloadImageAsync(curPos);
			txtTitle.setText(curPos + 1 + "/" + imageViews.size());
		} 
	}

	private void SwipeLeft() {
		// Stops at the last image, index size - 1; for 5 images, curPos 4 ignores a further
		// forward swipe.
		if (curPos < imageViews.size() - 1) {
			viewFlipper.setInAnimation(animFlipInForeward);
			viewFlipper.setOutAnimation(animFlipOutForeward);
			viewFlipper.showNext();
			curPos++;
			// Afficher le prog
			prgDiapositive.setVisibility(View.VISIBLE);
			mIDia.runDownloadImageAsync(curPos);
			txtTitle.setText(curPos + 1 + "/" + imageViews.size());
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Get the action that was done on this touch event
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			//Arreter le time precedent
			if (timerHideUI != null) {
				timerHideUI.cancel();
				timerHideUI = null;
			}
			//Creer un nouveau time
			timerHideUI = new Timer("timerHideUI");
			layoutTitle.setVisibility(View.VISIBLE);
			// First run after 5000 ms, then every 5000 ms until the handler cancels the timer on
			// its first message.
			timerHideUI.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(100);
				}
			}, 5000l, 5000l);
		}
		}

		// let the gesture detector handle swipes
		return gestureDetector.onTouchEvent(event);
	}
	
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float sensitvity = 50;
			// A fling is accepted only when the finger travels more than 50 pixels horizontally;
			// moving right to left, e.g. x from 300 to 200, goes to the next image.
			if ((e1.getX() - e2.getX()) > sensitvity) {
					SwipeLeft();
			} else if ((e2.getX() - e1.getX()) > sensitvity) {
				SwipeRight();
			}
			
			return true;
		}
	};

	/**
	 * Field initializers run in order, so simpleOnGestureListener is already set when it is passed
	 * here.
	 */
	GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the downloader's images when the screen is destroyed so they do not outlive the
		// activity.
		mIDia.clearBitmaps();
	}
}
