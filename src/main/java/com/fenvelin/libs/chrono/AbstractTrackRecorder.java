/*
 * Common contract for track recorders, plus a factory that picks the phone/tablet or wearable
 * implementation at run time. getInstance reads the device.isAndroidWear preference through
 * App.getPreferences, so App.onCreate must have run first. Implementations are found by class name
 * through reflection, so this class compiles without them. Each implementation must declare a
 * static no-argument getInstance.
 */
package com.fenvelin.libs.chrono;

import com.fenvelin.libs.TrailPoint;
import com.fenvelin.libs.app.App;

import java.lang.reflect.Method;
import java.util.ArrayList;

public abstract class AbstractTrackRecorder {

	public final static int RESULT_OK = 0;
	public final static int RESULT_SAVE_ERROR = 1;
	public final static int RESULT_SEND_ERROR = 2;
	
	/**
	 * Values that getCurrentStatus returns. Chrono counts time, distance and speed only in
	 * STATE_RECORDING.
	 */
	public final static int STATE_RECORDING = 0;
	public final static int STATE_PAUSED = 1;
	public final static int STATE_NOT_RECORDING = 2;
	
	public abstract void startRecording();
	public abstract void startRecording(boolean clearTrailpoints);
	public abstract void pauseRecording();
	public abstract void stopRecording();
	public abstract void stopAndClearRecording(); 
	
	
	public abstract int getCurrentStatus();
	
	public abstract ArrayList<TrailPoint> getTrailpoints();
	public abstract double getTrailLength();
	
	
	public static AbstractTrackRecorder getInstance()
	{
		boolean isAndroidWear = App.getPreferences().getBoolean("device.isAndroidWear", false);
		if(isAndroidWear)
			return getInstanceForWearable();
		else
			return getInstanceForPhoneAndTablet();
	}
	
	public static AbstractTrackRecorder getInstanceForPhoneAndTablet()
	{
		AbstractTrackRecorder rec = null;
		try {
			Class<?> realClass = Class.forName("com.fenvelin.libs.chrono.TrackRecorder");
			Method m = realClass.getDeclaredMethod("getInstance");
			// The target is passed as null because the reflected getInstance is static.
			rec = (AbstractTrackRecorder) m.invoke(null);
		}catch(Exception e)
		{
			
		}
		// Null if any step failed, such as a missing class, missing method or failed cast, because
		// the exception is swallowed.
		return rec;
	}
	
	public static AbstractTrackRecorder getInstanceForWearable()
	{
		AbstractTrackRecorder rec = null;
		try {
			Class<?> realClass = Class.forName("com.fenvelin.wearable.libs.chrono.TrackRecorder");
			Method m = realClass.getDeclaredMethod("getInstance");
			rec = (AbstractTrackRecorder) m.invoke(null);
		}catch(Exception e)
		{
			
		}
		return rec;
	}
}
