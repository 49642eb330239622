/*
 * Deletes cached map tiles and trail map downloads, then tells the registered listeners.
 */
package com.fenvelin.libs.managers;

import android.widget.Toast;

import com.fenvelin.main.CacheScreen;

import java.util.ArrayList;

public class CacheManager {
	
	/**
	 * Guarded by synchronizing on the list itself in every method.
	 */
	private ArrayList<CacheEventListener> listeners = new ArrayList<CacheEventListener>();
	
	public void addCacheEventListener(CacheEventListener l){
		synchronized (listeners) {
			listeners.add(l);
		}
	}

	public void removeCacheEventListener(CacheEventListener l){
		synchronized(listeners){
			listeners.remove(l);
		}
	}

	private void onCacheRemoved(){
		synchronized(listeners){
			for(CacheEventListener l : listeners){
				l.onCacheRemoved();
			}
		}
	}
	
	/**
	 * Passes the negated flag to the tile deletion. Listeners hear of removal only if both
	 * deletions succeed; otherwise the exception message is shown as a toast on CacheScreen.ref.
	 */
	public void removeCache(boolean deleteallmaptiles){
		try {
			FilesDBManager.deleteAllMaptiles(!deleteallmaptiles);
			TrailMapsManager.clearDownloads();
			onCacheRemoved();
		} catch (Exception e) {
			Toast.makeText(CacheScreen.ref, e.getMessage(), 10000).show();
		}
	}
	
	/**
	 * Receives progress and completion of cache removal.
	 */
	public interface CacheEventListener{
		public void onCacheRemoving(int progress);
		public void onCacheRemoved();
	}
	
	

}
