// Stand-in for Google Play services' DataMapItem: the DataMap view of a DataItem.
package com.google.android.gms.wearable;

public class DataMapItem {

	private final DataMap mDataMap;

	private DataMapItem(DataMap dataMap) {
		mDataMap = dataMap;
	}

	public static DataMapItem fromDataItem(DataItem item) {
		return new DataMapItem(item.mDataMap);
	}

	public DataMap getDataMap() {
		return mDataMap;
	}
}
