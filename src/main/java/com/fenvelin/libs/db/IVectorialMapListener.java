/*
 * Receives one answer: the request code and its payload object.
 */
package com.fenvelin.libs.db;

public interface IVectorialMapListener {
	
	public void onVectorialMapAnswerReceived(IVectorialMapListener listener, int code, Object data);

}
