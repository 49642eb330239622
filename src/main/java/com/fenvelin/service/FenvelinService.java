/*
 * Lets bound clients register ServiceEventListener objects through the binder, and sends each
 * event from warnEvent to all of them in the order they were added. The binder methods and
 * warnEvent share mListeners, and every access to it holds its lock.
 */
package com.fenvelin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

public abstract class FenvelinService extends Service {
	
	// This is the object that receives interactions from clients.
    private final IBinder mBinder = new FenvelinServiceBinder();
	
	private ArrayList<ServiceEventListener> mListeners = new ArrayList<ServiceEventListener>();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Calls each listener's onEvent on the caller's thread while holding the list lock, so
	 * registrations from other threads wait until dispatch ends.
	 */
	public void warnEvent(int event, Object args) {
		synchronized(mListeners) {
			for(ServiceEventListener sel : mListeners) {
				sel.onEvent(event, args);
			}
		}
		
	}
	
	
	public class FenvelinServiceBinder extends Binder {
		public FenvelinService getService() {
            return FenvelinService.this;
        }
		public void addListener(ServiceEventListener l) {
			synchronized(mListeners) {
				// Duplicates are ignored, so ServiceRunner can register the same listener again
				// after a reconnect and it still gets each event once.
				if(!mListeners.contains(l)) {
					mListeners.add(l);
				}
			}
		}
		public void removeListener(ServiceEventListener l) {
			synchronized(mListeners) {
				mListeners.remove(l);
			}
		}
	}

}
