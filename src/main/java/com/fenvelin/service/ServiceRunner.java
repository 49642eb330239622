/*
 * Keeps one process-wide connection to QuataDorService: the first getInstance restarts the
 * service, binds to it, and afterwards hands out the bound service and its binder. Listeners are
 * also kept in a local list, so those added before the connection exists are registered with the
 * binder in onServiceConnected. Each connect and disconnect is written to the "service_connected"
 * preference.
 */
package com.fenvelin.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.PreferencesManager;

import java.util.ArrayList;

public class ServiceRunner {
	
	private static ServiceRunner instance = null;
	private ServiceRunner() {
		
	}
	
	public synchronized static ServiceRunner getInstance() {
		
		// The first call restarts QuataDorService (startService stops it before starting it) and
		// then asks to bind.
		if(instance == null) {
			instance = new ServiceRunner();
			startService();
			instance.doBindService();
			// doBindService already sets mIsBound, so this loop ends on its first test. The binder
			// arrives later through onServiceConnected, and isReady reports whether it has.
			while(!instance.mIsBound) {
				try {
					instance.wait(500);
				} catch (InterruptedException e) {
					
				}
			}
		}
		
		return instance;
		
	}
	
	private final ArrayList<ServiceEventListener> mListeners = new ArrayList<ServiceEventListener>();
	
	/**
	 * The listener always joins the local list, and joins the binder as well when one exists. The
	 * binder's duplicate check means it keeps one copy even when onServiceConnected adds it again.
	 */
	public void addServiceListener(ServiceEventListener l) {
		synchronized(mListeners) {
			mListeners.add(l);
		}
		if(isReady()) {
			mBinder.addListener(l);
		}
	}
	
	public void removeServiceListener(ServiceEventListener l) {
		synchronized(mListeners) {
			mListeners.remove(l);
		}
		// When no binder exists, only the local list changes, so the listener is not registered at
		// the next connect.
		if(isReady()) {
			mBinder.removeListener(l);
		}
	}
	
	
	
	
    private boolean mIsBound = false;
    private FenvelinService mBoundService = null;
    private FenvelinService.FenvelinServiceBinder mBinder = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established; the IBinder is cast to the local binder class
            // to access the service directly.
        	mBoundService = ((FenvelinService.FenvelinServiceBinder)service).getService();
        	mBinder = (FenvelinService.FenvelinServiceBinder)service;
        	Log.i("Service", "Service connected");
        	mIsBound = true;
        	PreferencesManager.getInstance().putBooleanForPreference("service_connected", true);
        	
        	// Register the listeners added before the service was connected.
        	synchronized(mListeners) {
        		for(ServiceEventListener l : mListeners) {
        			mBinder.addListener(l);
        		}
        	}
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly lost.
            mIsBound = false;
            mBoundService = null;
            // With mBinder null, isReady returns false and add and remove only touch the local
            // list until onServiceConnected registers that list again.
            mBinder = null;
            Log.i("Service","Service disconnected");
        	PreferencesManager.getInstance().putBooleanForPreference("service_connected", false);
        }
    };

    private void doBindService() {
        // Establish a connection with the service, using an explicit
        // class name.
        boolean success = FenvelinApplication.getApplication().bindService(new Intent(
                FenvelinApplication.getApplication(),
                QuataDorService.class), mConnection, Context.BIND_AUTO_CREATE);
        Log.i("Service","Service Success Connection: " + success);
        mIsBound = true;
    }

    private void doUnbindService() {
        // Unbinds only while mIsBound is set, and clears it so a second call does nothing.
        if (mIsBound) {
            // Detach our existing connection.
        	FenvelinApplication.getApplication().unbindService(mConnection);
            mIsBound = false;
        }
    }

    public static void startService() {
    	// Stopping first means each call ends any running instance before a new start is
    	// requested.
    	ServiceRunner.stopService();
    	Log.i("Service", "Starting Service");
        Intent service = new Intent(FenvelinApplication.getApplication(), QuataDorService.class);
        FenvelinApplication.getApplication().startService(service);
    }
    
    
    public static void stopService() {
    	Log.i("Service", "Stopping Service");
        Intent service = new Intent(FenvelinApplication.getApplication(), QuataDorService.class);
        FenvelinApplication.getApplication().stopService(service);
    }
    
    public FenvelinService getService() {
    	if(mBoundService == null) {
    		Log.w("Service", "Warning! Application is not binded with Service for the moment! Call is ignored.");
    	}
    	// Returns null, after the warning, until onServiceConnected has run, and again after a
    	// disconnect.
    	return mBoundService;
    }
    public FenvelinService.FenvelinServiceBinder getBinder() {
    	if(mBinder == null) {
    		Log.w("Service", "Warning! Binder doesn't exists! Call is ignored.");
    	}
    	return mBinder;
    }
    
    public boolean isReady() {
    	// Tests the binder rather than mIsBound, because mIsBound is set before the connection
    	// exists.
    	return mBinder != null;
    }
    
}
