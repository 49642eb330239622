package com.fenvelin.service.sub;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.service.FenvelinService;
import com.fenvelin.service.QuataDorService;

/**
 * Drives TrackRecorder and reports each state change through warnEvent with the EVENT_TRACK_*
 * codes. Every method casts the service to QuataDorService.
 */
public class RecorderSubservice {
	FenvelinService mService;
	
	public static final int EVENT_TRACK_RECORDING_STARTED = 100;
	public static final int EVENT_TRACK_RECORDING_STOPPED = 101;	
	public static final int EVENT_TRACK_RECORDING_CLEARED = 102;
	public static final int EVENT_TRACK_RECORDING_PAUSED = 103;
	public static final int EVENT_TRACK_UPDATED = 110;
	public static final int EVENT_CHRONO_UPDATED = 111;
	
	public RecorderSubservice(FenvelinService service){
		// The service must be assigned first, because checkIfMustRun may cast it and show a
		// notification.
		mService = service;
		
		//make sure the chrono is initialized
		checkIfMustRun();
	}
    
    /** Restore the chrono to the last state, if mustRun = true, restart it */
    public void restoreRecordingState(){
    	
    	// only restore when the location manager is not in use
    	int useCount = FenvelinLocationManager.getInstance().getUseCount();
    	// Restoring runs only when no one holds the location manager. Otherwise the current state
    	// is left as is.
    	if (useCount == 0) {
    		checkIfMustRun();
    	}

    }
    
    /** check if we were supposed to be running */
	private void checkIfMustRun(){
        TrackRecorder.getInstance().init(); //make sure it is initialized
        // A missing "recording" preference counts as false, so nothing restarts on a first launch.
        boolean mustRun = FenvelinApplication.getPreferences().getBoolean("recording", false);
        if (mustRun){
       		QuataDorService se = (QuataDorService)mService;
       		// When this flag is set, recording resumes without GPS and the notification is shown
       		// here first. startTrackRecording then shows it again.
       		if (S.mustOnlyShowNotifRecord) se.showNotification();
			startTrackRecording(!S.mustOnlyShowNotifRecord); //only enable gps if we dont show a notif
       	}
	}

	
	/** Start recording **/
	public void startTrackRecording(){
		startTrackRecording(true);
	}
	public void startTrackRecording(boolean startGPS){
		AnalyticsTracker.instance().addEvent("TRACK_RECORDING","START_RECORD");
		TrackRecorder.getInstance().startRecording(startGPS);
		
		// The event is sent after the recorder has changed state and before the notification
		// updates, so listeners see the new status.
		mService.warnEvent(EVENT_TRACK_RECORDING_STARTED, null);
		
		QuataDorService s = (QuataDorService)mService;
		s.showNotification();
		
	}
	
	/** Stop recording **/
	public void stopTrackRecording(){
		// Stopping sends no analytics event, unlike start, pause and clear.
		TrackRecorder.getInstance().stopRecording();
		mService.warnEvent(EVENT_TRACK_RECORDING_STOPPED, null);
		
		QuataDorService s = (QuataDorService)mService;
		s.hideNotification();
		
		
	}
	
	/** Pause recording **/
	public void pauseTrackRecording(){
		AnalyticsTracker.instance().addEvent("TRACK_RECORDING","PAUSE_RECORD"); 
		TrackRecorder.getInstance().pauseRecording();
		
		mService.warnEvent(EVENT_TRACK_RECORDING_PAUSED, null);
		
		QuataDorService s = (QuataDorService)mService;
		s.hideNotification();
	}
	
	/** Stop recording and clear the recorded track **/
	public void stopAndClearTrackRecording(){
		AnalyticsTracker.instance().addEvent("TRACK_RECORDING", "CLEAR_RECORD");
		TrackRecorder.getInstance().stopAndClearRecording();
		mService.warnEvent(EVENT_TRACK_RECORDING_CLEARED, null);
		
		QuataDorService s = (QuataDorService)mService;
		s.hideNotification();
	}
	
	public void onChronoUpdated(){
		mService.warnEvent(EVENT_CHRONO_UPDATED, null);
	}
	
	public void onTrackUpdated(){
		mService.warnEvent(EVENT_TRACK_UPDATED, null);
	}

}
