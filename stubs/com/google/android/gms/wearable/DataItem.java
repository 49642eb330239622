// Stand-in for Google Play services' DataItem: a data item as a node receives it.
package com.google.android.gms.wearable;

import android.net.Uri;

public class DataItem {

	private final Uri mUri;
	final DataMap mDataMap;

	DataItem(Uri uri, DataMap dataMap) {
		mUri = uri;
		mDataMap = dataMap;
	}

	public Uri getUri() {
		return mUri;
	}
}
