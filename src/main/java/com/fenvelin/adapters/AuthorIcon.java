/*
 * Holds one author's avatar as a Drawable and fetches it once through startProcessDownload. With
 * connectivity enabled it downloads the avatar; otherwise, or if the download returns null, it
 * reads a local file, and it falls back to a bundled default drawable. Listeners added with
 * addListener are paired by index with an ElementsList. Once the image is set, a message to the
 * Handler runs warnListeners, which passes each non-null referee and the image to its listener.
 * compareTo sorts icons marked prior before the others.
 */
package com.fenvelin.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.util.HttpUtils;
import com.sity.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class AuthorIcon implements Comparable<AuthorIcon> {

		/**
		 * Read and written only through the synchronized setPriority and isPrior.
		 */
		private boolean prior;

		public static final String STATIC_URL = "https://storage.example/avatars/";
		public static final String STATIC_GRAVATAR_URL = "https://www.gravatar.com/avatar/{EMAILHASH}?d=monsterid&s=32";
		public static final int MESSAGE_IMAGE_AVAILABLE = 500;
		public static final int DRAWABLE_DEFAULT = R.drawable.fenvelin;

		public String username;
		public String webUrl;
		public String localUrl;
		public Drawable image;

		/**
		 * listeners and referees are parallel lists in which the same index pairs a listener with
		 * its ElementsList; addListener and removeListenerBindedTo always change both at the same
		 * index.
		 */
		private final ArrayList<AuthorIconListener> listeners = new ArrayList<AuthorIconListener>();
		private final ArrayList<S.ElementsList> referees = new ArrayList<S.ElementsList>();
		
		private boolean isSityTour;
		
		/**
		 * isSityTour is set to false, so startProcessDownload treats the first response as JSON.
		 * The local copy is looked up at <storage>/<storage dir>/avatars/<username>.png.
		 */
		public static AuthorIcon iconFromUsername(String username, boolean sitytour) {
			AuthorIcon ai = new AuthorIcon();

			ai.webUrl = "https://www.tours.example/tours/CheckUser/?getAvatar=true&user="+username;
			ai.localUrl=StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "avatars" + File.separator + username+ ".png";

			ai.isSityTour = false;
			ai.username = username;

			return ai;
		}		

		public ArrayList<AuthorIconListener> getListeners() {
			return listeners;
		}
		
		/**
		 * Entries whose referee is null are skipped and their listener is not called.
		 */
		public void warnListeners() {
			for(int i=0; i<this.listeners.size(); i++){
				if(this.referees.get(i)!=null) {
					this.listeners.get(i).onImageAvailable(this.referees.get(i), this.image);
				}
			}
		}
		
		/**
		 * Does nothing once image is set. HttpUtils.download returns the bytes directly, so both
		 * downloads block the calling thread.
		 */
		public void startProcessDownload() {
			if(image == null) {
				if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {

					// A null result counts as a failed download and falls through to the local
					// file.
					byte[] imagebytes = HttpUtils.download(this.webUrl);
					if(imagebytes != null) {
						if(isSityTour) {
							Bitmap b = BitmapFactory.decodeByteArray(imagebytes, 0, imagebytes.length);
							image = new BitmapDrawable(b);
						} else {
							// The response is JSON holding the actual avatar URL
							try {
								// handleJSON expects a body shaped like
								// {"reponse":{"avatar_url":...}} and returns that URL for the
								// second download. Any exception, such as bad JSON or a missing
								// key, gives the default drawable.
								String finalUrl = new String(imagebytes);								
								byte[] trueImageBytes = HttpUtils.download(handleJSON(finalUrl));
								if(trueImageBytes!=null){
									Bitmap b = BitmapFactory.decodeByteArray(trueImageBytes, 0, trueImageBytes.length);
									image = new BitmapDrawable(b);
								} else {
									image = FenvelinApplication.getGlobalResources().getDrawable(DRAWABLE_DEFAULT);
								}	
							} catch (Exception e) {
								image = FenvelinApplication.getGlobalResources().getDrawable(DRAWABLE_DEFAULT);	
							}
						}
					} else {
						// Fallback after a failed download: the local file if it exists, otherwise
						// the default drawable.
						File f = new File(localUrl);
						
						if(!f.exists()){
							image = FenvelinApplication.getGlobalResources().getDrawable(DRAWABLE_DEFAULT);
						} else {
							Bitmap b = BitmapFactory.decodeFile(this.localUrl);
							image = new BitmapDrawable(b);
						}	
					}			
				} else {
					File f = new File(localUrl);
					if(!f.exists()){
						image = FenvelinApplication.getGlobalResources().getDrawable(DRAWABLE_DEFAULT);
					} else {
						Bitmap b = BitmapFactory.decodeFile(this.localUrl);
						image = new BitmapDrawable(b);
					}
				}
				
				// The image is handed to the Handler instead of notifying listeners here, so
				// listeners run on the Handler's thread and not on the thread that downloaded.
				Message m = new Message();
				m.obj = image;
				m.what = MESSAGE_IMAGE_AVAILABLE;
				handler.sendMessage(m);
			}
		}
		
		/**
		 * JSONObject throws if either key is missing; the caller's catch turns that into the
		 * default drawable.
		 */
		private String handleJSON(String jsonString) throws Exception {
			JSONObject obj = new JSONObject(jsonString);
			JSONObject res = obj.getJSONObject("reponse");			
			return res.get("avatar_url").toString();
		}
		
		/**
		 * A no-argument Handler binds to the Looper of the thread that constructs this object, so
		 * that thread must have a Looper. Only MESSAGE_IMAGE_AVAILABLE triggers warnListeners.
		 */
		private  Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				Drawable m = (Drawable)msg.obj;
				
				if(msg.what == MESSAGE_IMAGE_AVAILABLE)
					warnListeners();
			}
		};

		public void addListener(S.ElementsList sl, AuthorIconListener listener) {
			listeners.add(listener);
			referees.add(sl);
		}

		/**
		 * Clearing the image makes the next startProcessDownload fetch it again.
		 */
		public void deleteSafe() {			
			image = null;
		}

		public synchronized void setPriority(boolean prior) {
			this.prior = prior;
		}

		public synchronized boolean isPrior() {
			return prior;
		}

		/**
		 * indexOf matches with equals, so only the first pair bound to sl is removed, from both
		 * lists at the same index.
		 */
		public void removeListenerBindedTo(S.ElementsList sl) {
			int id = referees.indexOf(sl);
			if(id > -1) {
				listeners.remove(id);
				referees.remove(id);
			}
		}

		/**
		 * Returns -1 when only this icon is prior and 1 when only the other is; two prior or two
		 * non-prior icons compare as 0.
		 */
		@Override
		public int compareTo(AuthorIcon another) {

			int i=0;

				if(this.isPrior()&&!another.isPrior())
					i=-1;
				else if(!this.isPrior()&&another.isPrior())
					i=1;
			
			return i;
		}
	}
