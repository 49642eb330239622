/*
 * Compound view with play, pause and stop buttons, a progress bar and a chronometer; it plays the
 * file given by setFileToRead through a MediaPlayer. onClick routes to playTrack, pauseTrack,
 * resumeTrack or stopTrack, which keep isPlaying, isPaused and the enabled buttons in step. Each
 * player created is also kept in a static list shared by all instances, so clearAllMediaPlayers
 * can stop and release them all.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sity.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaControllerView extends LinearLayout implements View.OnClickListener
{
	/**
	 * Holds the live players of every instance; stopTrack removes its own player and
	 * clearAllMediaPlayers empties the list.
	 */
	private static ArrayList<MediaPlayer> MEDIA_PLAYERS = new ArrayList<MediaPlayer>();
	
	private File mFileToRead;
	
	private LayoutInflater mInflater;
	
    private ImageButton btnPlay;
    private ImageButton btnPause, btnStop;
    private ProgressBar prgTimer;
    private Chronometer chrono;
    private long duration;
    
    private boolean isPlaying = false, isPaused = false;
    private CountDownTimer cdt = null;
    /**
     * Chronometer base minus the clock at pause time, a negative elapsed time that resumeTrack
     * adds back to the base.
     */
    private long timeWhenPaused = 0;
    
    private MediaPlayer mPlayer = null;
    
    public MediaControllerView(Context context) {
		super(context);
		init(context);
	}
	public MediaControllerView(Context context, AttributeSet atts) {
		super(context, atts);
		init(context);
	}
	public MediaControllerView(Context context, AttributeSet ats, int attr) { 
		super(context, ats, attr);
		init(context);
	}
	
	private void init(Context context) {
		mInflater = LayoutInflater.from(context);
		
		mInflater.inflate(R.layout.view_mediacontroller, this);
		
		initControls();
	}
	
	private void initControls() {
		btnPlay = (ImageButton)findViewById(R.id.btnPlay);
		btnPause = (ImageButton)findViewById(R.id.btnPause);
		btnStop = (ImageButton)findViewById(R.id.btnStop);
		
		prgTimer = (ProgressBar)findViewById(R.id.timerBar);
		chrono = (Chronometer)findViewById(R.id.chrono);
		
		btnPlay.setOnClickListener(this);
		btnPause.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		
		btnPause.setEnabled(false);
		btnStop.setEnabled(false);
	}
	
	public void setFileToRead(File f) {
		mFileToRead = f; 
	}
	
	public File getFileToRead() {
		return mFileToRead; 
	}
	
	private void pauseTrack() {
		mPlayer.pause();
		cdt.cancel();
		
		btnPlay.setEnabled(true);
		btnPause.setEnabled(false);
		isPaused = true;
		// For example, a track started with base 10000 ms and paused at 25000 gives -15000; on
		// resume at 40000 the base becomes 25000 and the display continues from 15 s.
		timeWhenPaused = chrono.getBase() - SystemClock.elapsedRealtime();
		chrono.stop();
		
	}
	
	private void resumeTrack() {
		isPaused = false;
		
		mPlayer.seekTo(mPlayer.getCurrentPosition());
		mPlayer.start();
		
		prgTimer.setProgress(mPlayer.getCurrentPosition());
		cdt = new CountDownTimer(mPlayer.getDuration() - mPlayer.getCurrentPosition(), 250) {

		     public void onTick(long millisUntilFinished) {
		    	 // Progress grows by the tick interval, in the same milliseconds as the max taken
		    	 // from getDuration.
		    	 prgTimer.setProgress((int) (prgTimer.getProgress() + 250));
		     }

		     public void onFinish() {
		     }
		  }.start();
		
		chrono.setBase(SystemClock.elapsedRealtime() + timeWhenPaused);
		chrono.start();
		btnPlay.setEnabled(false);
		btnPause.setEnabled(true);
	}
		
	/**
	 * Runs even with no timer or player, and exceptions from the player are swallowed; playTrack
	 * calls it first to end any previous run.
	 */
	private void stopTrack() {
		chrono.stop();
		chrono.setBase(SystemClock.elapsedRealtime());
		timeWhenPaused = 0;
		
		if (cdt != null) cdt.cancel();
		prgTimer.setProgress(0);
		
		isPlaying = false;
		isPaused = false;
		btnPlay.setEnabled(true);
		btnPause.setEnabled(false);
		btnStop.setEnabled(false);
		
		try {
			if (mPlayer != null) { 
				mPlayer.stop();
				mPlayer.release();
				MEDIA_PLAYERS.remove(mPlayer);
				mPlayer = null;
			}
		} catch(Exception e) { }
	}
	
	private void playTrack() {
		stopTrack();
		
		mPlayer = new MediaPlayer();
		MEDIA_PLAYERS.add(mPlayer);
		try {
			// setFileToRead must have been called before Play is pressed; prepare blocks until the
			// file is ready.
			mPlayer.setDataSource(mFileToRead.getAbsolutePath());
			mPlayer.prepare();
			mPlayer.start();
			// When the track ends, the player is stopped, released and removed, and the controls
			// are reset.
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopTrack();
				}
			});
			
			chrono.setBase(SystemClock.elapsedRealtime());
			chrono.start();
			
			prgTimer.setMax(mPlayer.getDuration());
			cdt = new CountDownTimer(mPlayer.getDuration(), 250) {

			     public void onTick(long millisUntilFinished) {
			    	 prgTimer.setProgress((int) (prgTimer.getProgress() + 250));
			     }

			     public void onFinish() {
			     }
			  }.start();
			
			isPlaying = true;
			btnPause.setEnabled(true);
			btnStop.setEnabled(true);
			btnPlay.setEnabled(false);
		} catch (IOException e) { 
			// On failure only a log line is written; the buttons keep the stopped state that
			// stopTrack set.
			Log.e("Recording", "prepare() failed"); 
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Au clic de lecture
		if (v == btnPlay) {
			// Play resumes a paused track and otherwise starts from the beginning.
			if (isPaused == false) {
				playTrack();
			} else {
				resumeTrack();
			}
		}
		
		// Si presse le bouton PAUSE
		if (v == btnPause) {
			// isPlaying stays true while paused, so Pause on a running track pauses it; otherwise
			// it stops.
			if (isPlaying == true) {
				pauseTrack();
			} else {
				stopTrack();
			}
		}
		
		// Si presse STOP toujours arreter
		if (v == btnStop) {
			stopTrack();
		}
	}

	public void closeTrack() {
		stopTrack();
		chrono.stop();
	}
	
	public static void clearAllMediaPlayers() {
		int i = 0;
		// Each pass reads index 0 and removes that player, so the loop ends once the list is
		// empty.
		while (MEDIA_PLAYERS.size() >  0) {
			MediaPlayer mp = MEDIA_PLAYERS.get(i);
			if (mp != null) {
				try {
					mp.stop();
					mp.release();
				} catch(Exception e) { }
			}
			MEDIA_PLAYERS.remove(mp);
			i--;
			i++;
		}
	}
}
