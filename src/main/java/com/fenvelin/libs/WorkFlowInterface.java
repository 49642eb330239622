/*
 * Callbacks for an image download flow: a delivered image with its type, an empty result, an
 * error, or a tapped image URL.
 */
package com.fenvelin.libs;

import android.graphics.drawable.Drawable;

public interface WorkFlowInterface {
	public void onNewImageDownloaded(Drawable d, int type);
	
	/** Triggered when nothing is retreived but no exception is thrown **/
	public void onNoImageRetreived();
	
	/** Triggered when an exception is thrown **/
	public void onError();
	
	public void onImageClicked(String imageurl);
}
