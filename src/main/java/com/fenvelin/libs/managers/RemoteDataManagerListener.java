/*
 * Status codes that RemoteDataManager passes to onRemoteDataManagerEvent; the object argument
 * holds the progress value for STATUS_PROGRESS_UPDATE and null for other statuses.
 */
package com.fenvelin.libs.managers;

public interface RemoteDataManagerListener {
	public static final int STATUS_READY_TO_USE				= 102;
	
	public static final int ERROR_UNABLE_TO_DOWNLOAD_OR_UPDATE = 200;
	public static final int SUCCESS_DOWNLOAD_OR_UPDATE		= 300;
	public static final int STATUS_DOWNLOAD_AVAILABLE = 101;
	public static final int STATUS_UPDATE_AVAILABLE = 100;
	public static final int STATUS_PROGRESS_UPDATE = 103;
	

	public void onRemoteDataManagerEvent(String identifier, int status, Object o);
}
