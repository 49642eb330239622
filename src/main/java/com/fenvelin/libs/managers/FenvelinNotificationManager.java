/*
 * Cancels the app's notification with id 500 when a GPS inactivity message reaches the handler
 * while the application is in the background. Messages run on the looper of the thread that first
 * loads this class, because the Handler is created without an explicit looper.
 */
package com.fenvelin.libs.managers;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.util.AndroidUtils;

import java.util.Timer;

public class FenvelinNotificationManager 
{
	  private static Timer gpsInactivityTimer;
	  private static final int TRIGGERINACTIVITYGPS = 0;
	  private static final int IDENTIFIER_NOTIF = 500;

	  /**
	   * Created without a looper argument, so it binds to the looper of the thread that
	   * initializes the class, and that thread must have one.
	   */
	  private static Handler handler = new Handler() 
	  {
		  @Override
		  public void handleMessage(Message msg) 
		  {
			  // Messages that arrive while no application object exists are dropped.
			  if(FenvelinApplication.getApplication() != null)
		        {
		            switch (msg.what) 
		            {
		            case TRIGGERINACTIVITYGPS:
		            	// The warning is logged and the notification cancelled only when the app
		            	// is in the background; in the foreground the message is ignored.
		            	if (AndroidUtils.isApplicationSentToBackground(FenvelinApplication.getApplication()))
		            	{
		            		Log.w("SityTour", "Application in background but GPS active!");
		            		if (ApplicationSettingsManager.isSityTour())
		            		{
		            		}
		            		clearNotifications();
		            	}
		                break;
		            }
		        }
		  }
	  };

	  public static void notifyGPSInactive() 
	  {
	  }
	  
	  public static void firstNotifyGPSInactive()
	  {
	  }
	  
	  public static void clearNotifications()
	  {
			NotificationManager notificationManager =
			           (NotificationManager) FenvelinApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			// Cancels only notification 500; other notifications posted by the app stay.
			notificationManager.cancel(IDENTIFIER_NOTIF);
	  }

	  public static void startTimer() 
	  {
	  }

	  public static void resetTimer() 
	  {
	  }

	  public static void stopTimer()
	  {
	  }
}
