/*
 * Keeps one process-wide cache of author icons keyed by username and fills in missing images in
 * the background. It starts with a default icon under the empty username. The background task
 * gathers entries whose image is null, downloads them one at a time, and re-sorts the remainder
 * after each step. clearImages frees every image but does nothing while a download runs.
 */
package com.fenvelin.libs.managers;

import android.os.AsyncTask;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.adapters.AuthorIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

public class AuthorIconManager {
	
	private static AuthorIconManager instance;
	private ArrayList<AuthorIcon> toDownload;
	private boolean isDownloading = false;
	private Hashtable<String,AuthorIcon> authorIcons = new Hashtable<String,AuthorIcon>();
	private AsyncTask mAsyncTask;

	/**
	 * Seeds the default icon under "", so a lookup for an empty username hits until clearImages
	 * removes it.
	 */
	private AuthorIconManager(){
		AuthorIcon ai = new AuthorIcon();
		ai.username = "";
		ai.image = FenvelinApplication.getGlobalResources().getDrawable(AuthorIcon.DRAWABLE_DEFAULT);
		addIfNeeded("", ai);
	}

	public static synchronized AuthorIconManager getInstance() {
		if(instance == null) {
			instance = new AuthorIconManager();
		}
		return instance;
	}

	/**
	 * The first icon stored for a username wins; later ones are ignored.
	 */
	public void addIfNeeded(String username, AuthorIcon ai){
		if(!authorIcons.containsKey(username)) {
			authorIcons.put(username, ai);
		}
	}

	/**
	 * Calls deleteSafe on each icon before dropping the map, so images are freed, not only
	 * unreferenced.
	 */
	public void clearImages(){
		if(!isDownloading){
			Enumeration<String> keys = authorIcons.keys();
			while(keys.hasMoreElements()){
				String u = keys.nextElement();
				authorIcons.get(u).deleteSafe();
			}
			authorIcons.clear();
			System.gc();
		}
	}

	public AuthorIcon getForUsername(String username){
		return authorIcons.get(username);
	}

	/**
	 * Cancels any earlier task first, so only the newest one keeps going.
	 */
	public void runImageDownloadAsyncTask(){
		if(mAsyncTask != null){
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
		mAsyncTask = new AsyncTask(){

			@Override
			protected Object doInBackground(Object... arg0) {
				isDownloading = true;
		        toDownload = new ArrayList<AuthorIcon>();
				Enumeration<String> keys = authorIcons.keys();
				while(keys.hasMoreElements()){
					String u = keys.nextElement();
					if(authorIcons.get(u).image == null){
						toDownload.add(authorIcons.get(u));
					}
				}
				// Cancellation is checked between icons, so a cancelled task finishes the current
				// download before it stops.
				while(toDownload.size() > 0 && !isCancelled()){
					toDownload.get(0).startProcessDownload();
					if(toDownload.size() > 0)
						toDownload.remove(0);
					// Sorting uses AuthorIcon's own ordering, so the head after sorting is the
					// next icon downloaded.
					synchronized (toDownload) {
						Collections.sort(toDownload);
					}
				}
				isDownloading = false;
				return new Object();
			}
			@Override
			protected void onPostExecute(Object result) {}
		};
		mAsyncTask.execute();

	}

	public void clearImagesIfNeeded(){
		// Clears everything once more than 25 usernames are cached.
		if(authorIcons.size() > 25){
			clearImages();
		}
	}

	/**
	 * Puts prior icons before non-prior ones and treats any other pair as equal.
	 */
	private Comparator<AuthorIcon> priorityComparator = new Comparator<AuthorIcon>() {
		@Override
		public int compare(AuthorIcon o1, AuthorIcon o2) {
			int i = 0;
			if(o1.isPrior() && !o2.isPrior())
				i = -1;
			else if(!o1.isPrior() && o2.isPrior())
				i = 1;
			return i;
		}
	};

	/**
	 * Clears the priority flag on every cached icon.
	 */
	public synchronized void resetPriority(){
		Enumeration<String> keys = authorIcons.keys();
		while(keys.hasMoreElements()){
			String u = keys.nextElement();
			authorIcons.get(u).setPriority(false);
		}
	}
	
	public void stopDownload(){
		if(mAsyncTask != null){
			Log.v("AuthorIcon", "Cancelling icon download");
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
	}

}
