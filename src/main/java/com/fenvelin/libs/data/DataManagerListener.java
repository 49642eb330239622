/*
 * Callbacks a data source uses to report, per request ID, a result, a failure with its exception,
 * or intermediate information.
 */
package com.fenvelin.libs.data;

public interface DataManagerListener {
	
	public void onRequestSuccess(DataManager manager, int requestID, Object data);
	
	public void onRequestFailed(DataManager manager, int requestID, Exception exception);
	
	public void onRequestInfo(DataManager manager, int requestID, Object info);

}
