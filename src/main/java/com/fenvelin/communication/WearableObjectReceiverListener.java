/*
 * Callbacks through which the manager reports received objects and the fate of objects this side
 * sent: acknowledged, timed out, or failed with an exception. The boolean answer for a received
 * object decides between an OK and a KO reply.
 */
package com.fenvelin.communication;

public interface WearableObjectReceiverListener {
	
	//warning : every receiver will be called until all returns true or at least one return false;
	public boolean onWearableObjectReceived(WearableObject object);

	/**
	 * Called only for an OK that matches a send that is still pending.
	 */
	public void onACKReceived(WearableObject wo);

	/**
	 * Called from the timer thread when no OK arrived within the timeout, which includes sends
	 * that got a KO reply.
	 */
	public void onACKFailed(WearableObject wo);

	public void onError(WearableObject wo, Exception e);
}
