// Stand-in for Google Play services' DataEvent: a data item changed or deleted.
package com.google.android.gms.wearable;

/**
 * A plain class here; Google's DataEvent is an interface with freeze().
 */
public class DataEvent {

	public static final int TYPE_CHANGED = 1;
	public static final int TYPE_DELETED = 2;

	private final int mType;
	private final DataItem mItem;

	DataEvent(int type, DataItem item) {
		mType = type;
		mItem = item;
	}

	public int getType() {
		return mType;
	}

	public DataItem getDataItem() {
		return mItem;
	}
}
