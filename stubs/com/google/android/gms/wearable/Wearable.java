// Stand-in for Google Play services' Wearable entry point: its APIs pass data items and messages
// between the clients connected in this process (see GoogleApiClient).
package com.google.android.gms.wearable;

public class Wearable {

	public static final Object API = new Object();

	public static final DataApi DataApi = new DataApi();

	public static final MessageApi MessageApi = new MessageApi();

	public static final NodeApi NodeApi = new NodeApi();
}
