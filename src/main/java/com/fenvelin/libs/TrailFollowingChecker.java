/*
 * Decides, on each location update, whether an off-trail alarm should sound, be cancelled, or stay
 * silent. checkAlarm picks the phone/tablet or wearable location manager from the
 * "device.isAndroidWear" preference and acts only on a valid fix with accuracy of 84 or better. It
 * then asks the matching projection manager whether the user is on the track. The off-trail
 * counter is static and shared by all instances, while the "has been on trail" flag is kept in
 * shared preferences; resetAlarmCount clears both.
 */
package com.fenvelin.libs;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.managers.AbstractLocationManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.parser.GeoPointer;

import java.util.Vector;

public class TrailFollowingChecker {

		public static final int ALARM_DEFAULT = 200;
		public static final int ALARM_NOREPEAT = 300;
		public static final int ALARM_CANCEL = 400;

		public static final int NO_ALARM = -1;

		private Context mContext;
		private int mFirstTriggerCount = 2;
		private int mLastTriggerCount = 6;
		private App mApp;
		
		/**
		 * Counts consecutive off-trail checks since the last on-trail result, and is only
		 * incremented once the user has been on the trail.
		 */
		private static int outoftrailcount = 0;

		public TrailFollowingChecker(App app, int firstCount, int lastCount){
			mApp = app;
			mContext = mApp.getApplicationContext();
			mFirstTriggerCount = firstCount;
			mLastTriggerCount = lastCount;
		}
		
		public int checkAlarm(Vector<GeoPointer> trailpoints){
			AbstractLocationManager locMan;
			locMan = null;
			if(!mApp.getPreferences().getBoolean("device.isAndroidWear", false))
				locMan = AbstractLocationManager.getInstanceForPhoneAndTablet();
			else
				locMan = AbstractLocationManager.getInstanceForWearable();
			boolean alarmEnabled = mApp.getPreferences().getBoolean("alarm_enabled", true);
			// An invalid fix, or one less accurate than 84, skips all alarm logic and returns
			// ALARM_CANCEL without touching the counter.
			if(locMan.isLocationValid() && locMan.getAccuracy()<=84d){
				if(trailpoints != null && alarmEnabled){ //trail is loaded
					boolean ontrail = isPointOnTrail(locMan.getLatitude(),locMan.getLongitude(),trailpoints);
					if(ontrail){ 
						outoftrailcount = 0;
						setHasBeenOnTrail(true);
						return ALARM_CANCEL; //let's cancel alarm
					}else{
						//check if it has been on trail before
						if(hasBeenOnTrail()){
							outoftrailcount++;
							// With firstCount 2 and lastCount 6, the 2nd consecutive off-trail
							// check returns ALARM_DEFAULT and the 6th returns ALARM_NOREPEAT.
							// Every other count returns NO_ALARM, including counts past 6, until
							// an on-trail result or resetAlarmCount sets it back to 0.
							if(outoftrailcount == mFirstTriggerCount){
								return ALARM_DEFAULT;
							}else if(outoftrailcount == mLastTriggerCount){
								return ALARM_NOREPEAT;
							}else{
								    return NO_ALARM;
							}
						}else{
							// Off the trail without ever having been on it never raises an alarm,
							// and the counter does not advance.
							return ALARM_CANCEL;
						}
					}
				}
			}
			return ALARM_CANCEL; //no valid GPS fix, wait for a good signal
		}
		
		/**
		 * lat, lon and trailpoints are not read here; the answer comes only from the projection
		 * manager's isOnTrack, and a null result counts as off track.
		 */
		private boolean isPointOnTrail(double lat, double lon, Vector<GeoPointer> trailpoints){
			Boolean ontrack;
			if(!mApp.getPreferences().getBoolean("device.isAndroidWear", false))
			  ontrack = ProjectionLocationManager.getInstanceForPhoneAndTablet().isOnTrack();
				else
					ontrack = ProjectionLocationManager.getInstanceForWearable().isOnTrack();
			if(ontrack == null || !ontrack)
				return false;
			return true;
		}
		
		
		public void resetAlarmCount(){
			outoftrailcount = 0;
			setHasBeenOnTrail(false);
		}

		private void setHasBeenOnTrail(boolean value){
			SharedPreferences settings = mApp.getPreferences();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("has_been_on_trail", value);
			// commit writes synchronously, so the next hasBeenOnTrail call already sees the new
			// value.
			editor.commit();
		}
		public boolean hasBeenOnTrail(){
			return mApp.getPreferences().getBoolean("has_been_on_trail", false);
		}
		
}
