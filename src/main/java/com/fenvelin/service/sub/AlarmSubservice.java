/*
 * Watches the selected trail in the background with three timers: one checks whether the user is
 * following the trail, one checks the distance to the trail's POIs, and one checks the battery and
 * turns GPS off when needed. Timer tasks do not build notifications; they post codes to mHandler,
 * which runs on the thread that built this object and there calls the warn methods and
 * FenvelinService.warnEvent. The constructor starts all three timers, mGPX is shared by the tasks
 * and refreshCurrentTrack, and stopChecks cancels the timers.
 */
package com.fenvelin.service.sub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.displayables.TrailLayer;
import com.fenvelin.libs.AnalyticsTracker;
import com.fenvelin.libs.BatteryEconomizer;
import com.fenvelin.libs.TrailFollowingChecker;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.main.Dispatcher;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.service.FenvelinService;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmSubservice {
	
	/**
	 * Event codes given to FenvelinService.warnEvent; of these, this class sends only the outside
	 * trail, no-repeat, near POI and battery codes.
	 */
	public static final int EVENT_ALARM = 203;
	public static final int EVENT_DEBUG = 204;
	public static final int EVENT_ALARM_OUTSIDE_TRAIL = 200;
	public static final int EVENT_ALARM_OUTSIDE_TRAIL_NOREPEAT = 201;
	public static final int EVENT_ALARM_NEAR_POI = 202;
	public static final int EVENT_BATTERY_WARNING = 205;

	
	/**
	 * Message.what codes that the timer tasks post to mHandler; handleMessage maps each one to a
	 * notification and an event.
	 */
	public static final int HANDLER_ALARM = -100;
	public static final int HANDLER_NOALARM = -101;
	public static final int HANDLER_ALARM_NOREPEAT = -102;
	public static final int HANDLER_DEBUG = -103;
	public static final int HANDLER_NEAR_POI = -104;
	public static final int HANDLER_BATTERY_WARNING = -105;


	/**
	 * Each id is used for both notify and cancel, so a new warning of one kind replaces the
	 * previous one.
	 */
	static final int NOTIFICATION_QUATADOR_OUTSIDE_TRAIL = 35100;
	public static final int NOTIFICATION_QUATADOR_NEAR_POI = 35200;
	public static final int NOTIFICATION_QUATADOR_BATTERY_WARNING = 35300;
	/**
	 * Values for the "notif_action" extra that tells Dispatcher what to show when a notification
	 * is tapped.
	 */
	public static final String ACTION_SHOW_RECORD = "showRecord";
	public static final String ACTION_SHOW_ALARM = "showAlarm";
	public static final String ACTION_SHOW_POI = "showPOI";
	public static final String ACTION_SHOW_MAP = "showMap";
	public static final String ACTION_SHOW_LASTALARM = "showLastAlarm";
	Timer mTimerPOICheck;
	Timer mTimerAlarmCheck;
	
	protected void warnBatteryNotification() {
		
		AndroidUtils.playBeep(mService);
		
        NotificationManager nm = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);
	    nm.cancel(5);

	    
	    Intent intent = new Intent(mService, Dispatcher.class);
	    intent.putExtra("notif_action", ACTION_SHOW_MAP);
	    PendingIntent pi = PendingIntent.getActivity(mService, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
	    String text = ApplicationSettingsManager.getStringForSetting("app_name") + " - " + FenvelinApplication.getGlobalResources().getString(R.string.notification_title_battery_warning);
	    
    	Notification.Builder builder = new Notification.Builder(mService);
	    builder.setAutoCancel(true);
	    builder.setContentTitle(text);
	    builder.setContentText(FenvelinApplication.getGlobalResources().getString(R.string.notification_subtitle_battery_warning));
	    builder.setTicker(ApplicationSettingsManager.getStringForSetting("app_name") + " " + FenvelinApplication.getGlobalResources().getString(R.string.notification_message_battery_warning));
	    builder.setSmallIcon(R.drawable.notification_gps_off);
	    builder.setContentIntent(pi);
	    builder.setOngoing(true);
	    
	    Notification noti = builder.build();
	    // Assigning flags replaces every flag the builder set, so only FLAG_AUTO_CANCEL remains
	    // and the ongoing flag from setOngoing(true) is dropped; the POI and alarm warnings do the
	    // same.
	    noti.flags = Notification.FLAG_AUTO_CANCEL;
	    nm.notify(NOTIFICATION_QUATADOR_BATTERY_WARNING, noti);
	}
		
	protected void cancelAlarmNotification() {

        NotificationManager nm = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_QUATADOR_OUTSIDE_TRAIL);
		
	}
	/**
	 * Returns the text for the requested language, else the "all" entry, else any value in the
	 * map's iteration order, and null only for an empty map. For example,
	 * {"fr":"Tour","all":"Tower"} gives "Tour" for "fr" and "Tower" for "de".
	 */
	private String getLocalizedText(HashMap<String,String> hash,
			String defaultLocale) {
		String value = hash.get(defaultLocale);
		if(value == null) {
			value = hash.get("all");
			if(value == null && hash.values().toArray().length > 0) {
				value = (String)hash.values().toArray()[0];
			}
		}
		return value;
	}
	protected void warnPOINotification(PointOfInterest poi, int id) {
		AndroidUtils.playBeep(mService);
		
        NotificationManager nm = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);

        
		// The trail language preference defaults to the device's language code.
		String chosenlanguage = FenvelinApplication.getPreferences().getString("current_trail_language", Locale.getDefault().getLanguage());
		
		String poiName = getLocalizedText(poi.getName(), chosenlanguage);
		

	    
	    Intent intent = new Intent(mService, Dispatcher.class);
	    intent.putExtra("notif_action", ACTION_SHOW_POI);
	    // The POI index travels as the "poi_id" extra here and as the event argument sent from
	    // handleMessage.
	    intent.putExtra("poi_id", id);
	    PendingIntent pi = PendingIntent.getActivity(mService, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

	    
    	Notification.Builder builder = new Notification.Builder(mService);
	    builder.setAutoCancel(true);
	    builder.setContentTitle(FenvelinApplication.getGlobalResources().getString(R.string.notification_title_near_poi));
	    builder.setContentText(FenvelinApplication.getGlobalResources().getString(R.string.notification_subtitle_near_poi));
	    builder.setTicker(FenvelinApplication.getGlobalResources().getString(R.string.notification_message_near_poi, poiName));
	    builder.setSmallIcon(R.drawable.notification_poi);
	    builder.setContentIntent(pi);
	    builder.setOngoing(true);
	    
	    Notification noti = builder.build();
	    noti.flags = Notification.FLAG_AUTO_CANCEL;
	    nm.notify(NOTIFICATION_QUATADOR_NEAR_POI, noti);
	}

	GPXObject mGPX;
	
	TrailFollowingChecker mTrailFollowingChecker;
	

	Handler mHandler;
	protected void warnAlarmNotification() {
		
		// Only this warning checks the "alarm_sound" preference; the battery and POI warnings
		// always beep.
		if(PreferencesManager.getInstance().getBooleanForPreference("alarm_sound")) {
			AndroidUtils.playBeep(mService);
		}
		
        NotificationManager nm = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);

	    nm.cancel(5);
	    
	    Intent intent = new Intent(mService, Dispatcher.class);
	    intent.putExtra("notif_action", ACTION_SHOW_ALARM);
	    PendingIntent pi = PendingIntent.getActivity(mService, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
	    
    	Notification.Builder builder = new Notification.Builder(mService);
	    builder.setAutoCancel(true);
	    builder.setContentTitle(FenvelinApplication.getGlobalResources().getString(R.string.notification_title_outside_trail));
	    builder.setContentText(FenvelinApplication.getGlobalResources().getString(R.string.notification_subtitle_outside_trail));
	    builder.setTicker(FenvelinApplication.getGlobalResources().getString(R.string.notification_message_outside_trail));
	    builder.setSmallIcon(R.drawable.notification_outside_trail);
	    builder.setContentIntent(pi);
	    builder.setOngoing(true);

	    
	    Notification noti = builder.build();
	    noti.flags = Notification.FLAG_AUTO_CANCEL;
	    nm.notify(NOTIFICATION_QUATADOR_OUTSIDE_TRAIL, noti);
	}
	
	/**
	 * Cancels only the three warning notifications; the recording notification from
	 * QuataDorService stays.
	 */
	public void clearNotifications() {

        NotificationManager nm = (NotificationManager)mService.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_QUATADOR_NEAR_POI);
        nm.cancel(NOTIFICATION_QUATADOR_OUTSIDE_TRAIL);
        nm.cancel(NOTIFICATION_QUATADOR_BATTERY_WARNING);

	}
	
	public void enableMapGPS() {
		// Starts location updates and records in preferences that GPS following is on;
		// disableMapGPS undoes both and also sets "compassMode" to 1000.
		FenvelinLocationManager.getInstance().startifneeded();
		PreferencesManager.getInstance().putBooleanForPreference("gpsFollowingEnabled", true);
	}
	
	public void disableMapGPS() {
		GLog.i("event","disableMapGPS");
		FenvelinLocationManager.getInstance().stopifneeded();
		PreferencesManager.getInstance().putBooleanForPreference("gpsFollowingEnabled", false);
		PreferencesManager.getInstance().putIntForPreference("compassMode", 1000);
	}
	
	Timer mTimerBatteryCheck;
	
	/**
	 * Checks once a minute from the start; each call cancels the timer before and makes a new one.
	 */
	public void startBatteryCheck() {
		if(mTimerBatteryCheck != null) {
			mTimerBatteryCheck.cancel();
		}
		mTimerBatteryCheck = new Timer("batterytimer");
		mTimerBatteryCheck.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				// Runs on the timer thread. A missing "gps_auto_disable" counts as true. While
				// isGPSSleepNeeded stays true, GPS is stopped again and the battery warning is
				// posted on every one-minute tick.
				boolean mustcheck = FenvelinApplication.getPreferences().getBoolean("gps_auto_disable", true);
				if(mustcheck) {
					boolean gpssleepneeded =BatteryEconomizer.isGPSSleepNeeded();
					if(gpssleepneeded) {
						disableMapGPS();
						FenvelinLocationManager.getInstance().forceStop();
						mHandler.sendEmptyMessage(HANDLER_BATTERY_WARNING);
					}
				}
			}
		}, 0, 60*1000);
	}

	/**
	 * Cancels the battery, trail and POI timers; the service calls it when it is destroyed.
	 */
	public void stopChecks() {
		// Relies on the constructor having run startAlarmCheck and startBatteryCheck, which create
		// these timers.
		mTimerBatteryCheck.cancel();
		mTimerPOICheck.cancel();
		stopAlarmCheck();
	}
	
	public void startAlarmCheck() {
		
		// The track is loaded once here, but both tasks read the mGPX field on each run, so
		// refreshCurrentTrack changes what they check from their next run.
		mGPX = obtainTrackFromFileSystem();
		
		mTrailFollowingChecker = new TrailFollowingChecker((App)mService.getApplication(),2,6);
		
		mTimerAlarmCheck = new Timer("AlarmCheck");
		mTimerAlarmCheck.scheduleAtFixedRate(new TimerTask() {
			
			@Override
			public void run() {
				if(mGPX != null) {
					// Checker results 200, 300 and 400 post the alarm, no-repeat alarm and clear
					// codes; any other result posts nothing, and only 200 is also sent to
					// analytics.
					int result = mTrailFollowingChecker.checkAlarm(mGPX.getTrailPoints());
					if(result == 200) {
						AnalyticsTracker.instance().addEvent("TRAIL_FOLLOWING", "TRIGGER_ALARM");
						mHandler.sendEmptyMessage(HANDLER_ALARM);
					} else if(result == 300) {
						mHandler.sendEmptyMessage(HANDLER_ALARM_NOREPEAT);
					} else if(result == 400) {
						mHandler.sendEmptyMessage(HANDLER_NOALARM);
					}

				}
			}
		}, 0, 10000);
		
		// The POI check starts at once and runs every 2 seconds, apart from the 10 second trail
		// check.
		mTimerPOICheck = new Timer("POICheck");
		mTimerPOICheck.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						checkIfNearPOI(mGPX);
					}
				}, 0, 2000); // every 2 second

	}
	
	public void stopAlarmCheck() {
		// Only the trail timer is cancelled here; the POI timer runs until stopChecks. The
		// checker's alarm count is then reset.
		if(mTimerAlarmCheck != null) {
			mTimerAlarmCheck.cancel();
			mTimerAlarmCheck = null;
		}
		mTrailFollowingChecker.resetAlarmCount();
	}

	public void refreshCurrentTrack() {
		mGPX = obtainTrackFromFileSystem();
	}


	protected void checkIfNearPOI(GPXObject obj) {
		// Nothing is checked without a track, a valid fix with accuracy of at most 84.0, and a
		// nonzero "selectedTrack".
		if(obj != null) {
		
			FenvelinLocationManager manager = FenvelinLocationManager.getInstance();
			
			int selectedTrack = FenvelinApplication.getPreferences().getInt("selectedTrack", 0);
			//  Do Not check if the GPS location is outside Accuracy window or if there is no selected Track
			if(manager.isLocationValid() && manager.getAccuracy() <= 84.0 && selectedTrack != 0) {
				
				//  Check POI by POI if some is near location.
				for(int i=0; i < obj.getPoints().size(); i++) {
					// The index i names the POI both in TrailLayer's visited state and in the
					// notification, so it follows the order of obj.getPoints().
					PointOfInterest poi = (PointOfInterest) obj.getPoints().get(i);

					// Do not test points pushed by the recorder
					if(!poi.getType().equals("recorder")) {
						// POI coordinates are stored multiplied by one million; dividing by 1E6
						// gives the same scale as the manager's position, e.g. 48856600 becomes
						// 48.8566.
						double distance = GeoUtils.distanceBetween(manager.getLatitude(), manager.getLongitude(), poi.getLat()/1E6D, poi.getLon()/1E6D);
						SharedPreferences settings = FenvelinApplication.getPreferences();
						// The "radius" preference (default 30) is read again for each POI, so a
						// change applies within the current pass.
						int triggeringradius  = settings.getInt("radius", 30);
						if(distance <= triggeringradius) {
							Log.v("Service", "Near a POI!");
							// The POI is marked visited before the message is posted, so each
							// index triggers at most once while TrailLayer keeps it marked.
							if(!TrailLayer.isPOIVisited(i)) {
								AnalyticsTracker.instance().addEvent("TRAIL_FOLLOWING", "TRIGGER_POI");
								TrailLayer.setPOIVisited(i);
								Message msg = new Message();
								msg.what = HANDLER_NEAR_POI;
								msg.obj = poi;
								msg.arg1 = i;
								mHandler.sendMessage(msg);
							}
						}
					}
				}
			}
		}
	}
	
	private GPXObject obtainNonSimplifiedTrackFromFileSystem() {
		// This local variable shadows the field, so neither loader changes the shared track; a
		// "selectedTrack" of 0 means no track and yields null.
		GPXObject mGPX = null;
		
		int track = FenvelinApplication.getPreferences().getInt("selectedTrack", 0);
		if(track != 0) {
			mGPX = GPXUtils.retreiveOriginalObject(track, false);
		}
		return mGPX;

		
	}
	
	private GPXObject obtainTrackFromFileSystem() {
		GPXObject mGPX = null;
		
		int track = FenvelinApplication.getPreferences().getInt("selectedTrack", 0);
		if(track != 0) {
			mGPX = GPXUtils.retreiveObject(track, true, true);
		}
		return mGPX;
	}
	
	public GPXObject getGPX() {
		return mGPX;
	}
	
	public GPXObject getNonSimplifiedGPX() {
		// Reloads from storage on each call instead of using mGPX.
		return obtainNonSimplifiedTrackFromFileSystem();
	}
	
	FenvelinService mService;
	
	public AlarmSubservice(FenvelinService service) {
		mService = service;
		// The no-argument Handler binds to the looper of the constructing thread, so this object
		// must be built on a thread that has one, such as the service's main thread; every case
		// below then runs there.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
				case HANDLER_ALARM:
					warnAlarmNotification();
					mService.warnEvent(EVENT_ALARM_OUTSIDE_TRAIL, null);
					break;
				case HANDLER_ALARM_NOREPEAT:
					warnAlarmNotification();
					mService.warnEvent(EVENT_ALARM_OUTSIDE_TRAIL_NOREPEAT, null);
					break;
				case HANDLER_NOALARM:
					cancelAlarmNotification();
					break;
				case HANDLER_DEBUG:
					// The debug code raises the same notification and event as the no-repeat
					// alarm.
					warnAlarmNotification();
					mService.warnEvent(EVENT_ALARM_OUTSIDE_TRAIL_NOREPEAT, null);
					break;
				case HANDLER_NEAR_POI:
					PointOfInterest poi = (PointOfInterest)msg.obj;
					warnPOINotification(poi, msg.arg1);
					mService.warnEvent(EVENT_ALARM_NEAR_POI, msg.arg1);
					break;
				case HANDLER_BATTERY_WARNING:
					warnBatteryNotification();
					mService.warnEvent(EVENT_BATTERY_WARNING, null);
					break;
				}
			}
		};
		// The timers start only after mHandler exists, because their first runs happen at once and
		// post to it.
		startAlarmCheck();
		startBatteryCheck();
	}

}
