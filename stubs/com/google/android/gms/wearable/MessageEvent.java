// Stand-in for Google Play services' MessageEvent: a message received from another node.
package com.google.android.gms.wearable;

public class MessageEvent {

	private final String mPath;

	MessageEvent(String path) {
		mPath = path;
	}

	public String getPath() {
		return mPath;
	}
}
