// Stand-in for Google Play services' wearable Node: a connected client of this process.
package com.google.android.gms.wearable;

public class Node {

	private final String mId;

	Node(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
