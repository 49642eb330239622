/*
 * Plays the audio file named by the "path" extra in a small dialog-like activity with play, pause,
 * stop and close buttons. A chronometer shows the elapsed time, and a progress bar is advanced 250
 * ms at a time by a CountDownTimer rather than read from the player. The flags isPlaying and
 * isPaused, the player, the timer and the pause offset are shared by all the playback methods.
 * playTrack always calls stopTrack first, which releases any player and resets the controls. The
 * activity finishes at once when the path is missing or empty. Close and Back return
 * RESULT_CANCELED.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.AnalyticsTracker;
import com.sity.R;

import java.io.IOException;

public class AudioRecorderDialog extends Activity implements OnClickListener {
	private String mFilePath;
	
	private ImageButton mPlay;
	private ImageButton mPause;
	private ImageButton mStop;
	private ImageButton mClose;
	
	private Chronometer mChrono;
	private ProgressBar mTimer;
		
	private boolean isPlaying = false;
	private boolean isPaused = false;
	
	private CountDownTimer cdt = null;

	private static final int TAKE_SOUND = 1;
	 
	private MediaPlayer mPlayer;

	/**
	 * Holds the chronometer base minus the current time, taken at pause, so it is 0 or negative.
	 */
	private long timeWhenPaused = 0; // start from beginning
	private long duration;
	
	@Override
	protected void onStart(){
		super.onStart();
		AnalyticsTracker.instance().setScreenName(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ACRAUtils.reportOnCreate(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_audiorecorder);

		initControls();

		Intent it = getIntent();
		if (it == null){
			finish();
			return;
		}
		String filePath = it.getStringExtra("path");
		mFilePath = filePath;
		
		if( (mFilePath == null) || (mFilePath.equals(""))){
			finish();
			return;
		}
		
		mPlay.setEnabled(true);
		mPause.setEnabled(false);
		mStop.setEnabled(false);
				
		playTrack();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopTrack();
	}

	private void initControls() {
		// LIAISON avec RESSOURCES
		mPlay = (ImageButton) findViewById(R.id.btnPlay);
		mPause = (ImageButton) findViewById(R.id.btnPause);
		mStop = (ImageButton) findViewById(R.id.btnStop);
		mClose = (ImageButton) findViewById(R.id.btnClose);

		mPlay.setOnClickListener(this);
		mPause.setOnClickListener(this);
		mStop.setOnClickListener(this);
		mClose.setOnClickListener(this);

		mChrono = (Chronometer) findViewById(R.id.chrono);
		mTimer = (ProgressBar) findViewById(R.id.timerBar);
	}

	@Override
	public void onClick(View v) {
		// Play resumes a paused track and otherwise starts it again from the beginning. isPlaying
		// is cleared only by stopTrack, so it is still true after a pause.
		if (v == mPlay) {
			if (!isPaused)
				playTrack();
			else
				resumeTrack();
		}
		if (v == mPause) {
			if (isPlaying)
				pauseTrack();
			else
				stopTrack();
		}
		if (v == mStop) {
			stopTrack();
		}
		if (v == mClose){			
			stopTrack();
			mChrono.stop();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	private void pauseTrack(){
		mPlayer.pause();
		cdt.cancel();
		mPlay.setEnabled(true);
		mPause.setEnabled(false);
		isPaused = true;
		// Example: 12 s into playback the base is 12000 ms behind the current time, so 0 minus
		// 12000 gives -12000. On resume, the base is set 12 s back again and the display continues
		// from 00:12.
		timeWhenPaused = mChrono.getBase() - SystemClock.elapsedRealtime();
		mChrono.stop();
	}
	
	private void resumeTrack(){
		isPaused = false;
		mPlayer.seekTo(mPlayer.getCurrentPosition());
		mPlayer.start();
		mTimer.setProgress(mPlayer.getCurrentPosition());
		// Counts down only the remaining time. Example: for a 10000 ms track paused at 4000 ms,
		// 6000 ms remain, which is about 24 ticks of 250 ms each.
		cdt = new CountDownTimer(mPlayer.getDuration()-mPlayer.getCurrentPosition(), 250) {

		    public void onTick(long millisUntilFinished) {
		       mTimer.setProgress(mTimer.getProgress() + 250);
		    }
			@Override
			public void onFinish() {				
			}
		}.start();	
		mChrono.setBase(SystemClock.elapsedRealtime() + timeWhenPaused);
		mChrono.start(); 
		mPlay.setEnabled(false);
		mPause.setEnabled(true);
	}
	
	/**
	 * Works even when no player exists, which is the case from onDestroy, the close button or the
	 * first playTrack call.
	 */
	private void stopTrack(){
		mChrono.stop();
		mChrono.setBase(SystemClock.elapsedRealtime());
		timeWhenPaused = 0;
		if(cdt!=null){
			cdt.cancel();
		}
		mTimer.setProgress(0);
		isPlaying = false;
		isPaused = false;
		mPlay.setEnabled(true);
		mPause.setEnabled(false);
		mStop.setEnabled(false);
		try{
			if (mPlayer!=null){
				mPlayer.stop();
				mPlayer.release();
				mPlayer = null;
			}
		}
		catch(Exception e){
		}
	}
	
	private void playTrack(){
		// Stopping first releases any earlier player and resets the chronometer and progress, so
		// each play starts from 0.
		stopTrack();
		mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFilePath);
            // prepare is synchronous, so getDuration below already holds the track length in ms.
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setOnCompletionListener(new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// At the end of the track the controls and the chronometer reset just as on
					// Stop.
					stopTrack();
				}
			});
            
            mChrono.setBase(SystemClock.elapsedRealtime());
			mChrono.start(); 
						
			// The maximum is the duration in ms, so each tick's 250 ms increment moves the bar in
			// the same units.
			mTimer.setMax(mPlayer.getDuration());
			
			cdt = new CountDownTimer(mPlayer.getDuration(), 250) {

			     public void onTick(long millisUntilFinished) {
			        mTimer.setProgress(mTimer.getProgress() + 250);
			     }
				@Override
				public void onFinish() {				
				}
			}.start();			
			
			isPlaying = true;
			mPause.setEnabled(true);
			mStop.setEnabled(true);
			mPlay.setEnabled(false);
        } catch (IOException e) {
            // After this failure the controls stay as stopTrack left them, with Play enabled and
            // Pause and Stop disabled.
            Log.e("Recording", "prepare() failed");
        }
	}
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not stop the player here. onDestroy calls stopTrack once the activity
		// finishes.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				mChrono.stop();
				setResult(Activity.RESULT_CANCELED);
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
