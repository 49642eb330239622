// Stand-in for Google Play services' wearable Asset: a blob carried by a data item.
package com.google.android.gms.wearable;

/**
 * Only byte-backed assets here; Google's URI and descriptor factories and getDigest are absent.
 */
public class Asset {

	private final byte[] mData;

	private Asset(byte[] data) {
		mData = data;
	}

	public static Asset createFromBytes(byte[] data) {
		return new Asset(data);
	}

	byte[] getData() {
		return mData;
	}
}
