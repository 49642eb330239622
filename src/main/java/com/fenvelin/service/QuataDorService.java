/*
 * Runs as a sticky, bound service that owns the recorder, alarm and communication subservices,
 * each built in onCreate with a reference back to this service. Clients reach the subservices
 * through the getters. The alarm subservice starts its own timers as soon as it is constructed and
 * reports its results through warnEvent. showNotification and hideNotification move the service
 * into and out of the foreground with the recording notification.
 */
package com.fenvelin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.fenvelin.main.Dispatcher;
import com.fenvelin.service.sub.AlarmSubservice;
import com.fenvelin.service.sub.CommunicationSubservice;
import com.fenvelin.service.sub.RecorderSubservice;
import com.sity.R;

import java.util.Timer;

public class QuataDorService extends FenvelinService {
	
	// Unique Identification Number for the Notification.
	static final int NOTIFICATION_QUATADOR_RECORDING = 25795;
	private NotificationManager mNM;
	  
	private Timer mTimerChrono;
	
	private LocationManager mLM;
	
	private RecorderSubservice mRecorder;
	private AlarmSubservice mAlarm;
	private CommunicationSubservice mCommunication;

	@Override
	public void onCreate() {
	    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    // init runs on the main thread here, so the Handler that AlarmSubservice creates in its
	    // constructor is bound to the main looper.
	    init();
	}
	
	public void init() {
		mRecorder = new RecorderSubservice(this);
		mAlarm = new AlarmSubservice(this);
		mCommunication = new CommunicationSubservice(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Log.i("LocalService", "Received start id " + startId + ": " + intent);
	    // Each start request asks the recorder to restore its recording state; the null check
	    // covers a start arriving before init has built it.
	    if(mRecorder != null) {
	    	mRecorder.restoreRecordingState();
	    }
	    // We want this service to continue running until it is explicitly
	    // stopped, so return sticky.
	    return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mNM.cancel(NOTIFICATION_QUATADOR_RECORDING);
		mNM.cancel(AlarmSubservice.NOTIFICATION_QUATADOR_BATTERY_WARNING);
		mNM.cancel(5);
		mNM.cancel(6);
		mNM.cancelAll();
		// Cancels the battery, trail and POI timers, so no task keeps posting to this service
		// after it is destroyed.
		mAlarm.stopChecks();
	}
	
	
	public RecorderSubservice getRecorderInterface() {
		return mRecorder;
	}
	
	public AlarmSubservice getAlarmInterface() {
		return mAlarm;
	}
	
	public CommunicationSubservice getReceiverInterface() {
		return mCommunication;
	}

	/**
	 * Show a notification while this service is running.
	 */
	public void showNotification() {
		
        Intent intent = new Intent(this, Dispatcher.class);
        intent.putExtra("notif_action", AlarmSubservice.ACTION_SHOW_RECORD);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification opens Dispatcher with ACTION_SHOW_RECORD as its "notif_action"
        // extra.
        PendingIntent pi = PendingIntent.getActivity(this, 1, intent, 0);
		// Set the icon, titles and scrolling text
		Notification.Builder builder = new Notification.Builder(this);
		builder.setAutoCancel(false);
		builder.setContentTitle(getString(R.string.notification_title_recording));
		builder.setContentText(getString(R.string.notification_subtitle_recording));
		builder.setTicker(getString(R.string.notification_message_recording));
		builder.setSmallIcon(R.drawable.notification_recording);
		builder.setContentIntent(pi);
		builder.setOngoing(true);

		// Send the notification and keep the service in the foreground.
		Notification noti = builder.build();
		mNM.notify(NOTIFICATION_QUATADOR_RECORDING, noti);
		// notify and startForeground use the same id, so only one recording notification shows,
		// and stopForeground(true) in hideNotification removes it.
		startForeground(NOTIFICATION_QUATADOR_RECORDING, noti);
	}
    
	public void hideNotification() {
		stopForeground(true);
	}
	
	

}
