package com.fenvelin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.sity.R;

/**
 * Foreground service that shows its status notification from creation on; the recording flag is
 * only kept, nothing here reads it.
 */
public class RecorderService extends Service {

        private NotificationManager mNM;

        private boolean mRecording;
        // Unique Identification Number for the Notification.
        // We use it on Notification start, and to cancel it.
        private static final int NOTIFICATION_ID = 17905;

        /**
         * Class for clients to access.
         */
        public class RecorderServiceBinder extends Binder {
            public RecorderService getService() {
                return RecorderService.this;
            }
        }

        @Override
        public void onCreate() {
            // Must be set before showNotification, which posts through it.
            mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            // Display a notification about us starting.  We put an icon in the status bar.
            showNotification();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i("LocalService", "Received start id " + startId + ": " + intent);
            // We want this service to continue running until it is explicitly
            // stopped, so return sticky.
            return START_STICKY;
        }

        @Override
        public void onDestroy() {
        	// Removes the status notification posted in onCreate under the same id.
        	mNM.cancel(NOTIFICATION_ID);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return mBinder;
        }

        // This is the object that receives interactions from clients.
        private final IBinder mBinder = new RecorderServiceBinder();

        /**
         * Show a notification while this service is running.
         */
        private void showNotification() {

            // Set the icon, titles and scrolling text
        	Notification.Builder builder = new Notification.Builder(this);
            // Ongoing and not auto-cancelled, so the user cannot swipe the notification away while
            // the service runs.
            builder.setAutoCancel(false);
            builder.setContentTitle("QuataDor");
            builder.setContentText("QuataDor suit votre position GPS");
            builder.setTicker("QuataDor");
            builder.setSmallIcon(R.drawable.logo_sitytour);
            builder.setOngoing(true);

            // Send the notification and keep the service in the foreground.
            Notification noti = builder.build();
            // The same id is passed to startForeground, so both calls refer to one notification
            // and onDestroy's cancel clears it.
            mNM.notify(NOTIFICATION_ID, noti);
            startForeground(NOTIFICATION_ID, noti);
        }
        
        public void enableRecorder() {
        	mRecording = true;
        }
        
        public void disableRecorder() {
        	mRecording = false;
        }
    }
