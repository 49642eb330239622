/*
 * Connects to the wearable link on construction and registers itself as its receiver listener,
 * then passes every received object, acknowledgement, acknowledgement failure and send error to
 * the owning service through warnEvent with codes 400 to 404. Commands with tag 79 and the text
 * RECORD or PAUSE also start or stop track recording through the service's recorder interface,
 * depending on TrackRecorder's current status. Outgoing commands and objects go through the same
 * manager, and removeListeners calls the manager's disconnect method and then unregisters this
 * listener.
 */
package com.fenvelin.service.sub;

import android.util.Log;

import com.fenvelin.communication.Command;
import com.fenvelin.communication.WearableObject;
import com.fenvelin.communication.WearableObjectCommunicationManager;
import com.fenvelin.communication.WearableObjectReceiverListener;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.service.FenvelinService;
import com.fenvelin.service.QuataDorService;

import java.util.HashMap;

public class CommunicationSubservice implements WearableObjectReceiverListener{

	FenvelinService mService;

	public static final int EVENT_WEAR_COMMAND_RECEIVED = 400;	
	public static final int EVENT_WEAR_OBJECT_RECEIVED = 401;
	public static final int EVENT_WEAR_ACK_RECEIVED = 402;
	public static final int EVENT_WEAR_ACK_FAILED = 403;
	public static final int EVENT_WEAR_ERROR = 404;
	
	public CommunicationSubservice(FenvelinService service){
		mService = service;
		// connect is called before the listener is added. The manager is fetched again on every
		// getReceiverManager call rather than kept in a field.
		WearableObjectCommunicationManager man = getReceiverManager();
		man.connect();
		man.addWearableObjectReceiverListener(this);
		Log.d("CommunicationSubService", "ReceiverSubService started!");
	}
	
	/** return the Receiver Manager **/
	public WearableObjectCommunicationManager getReceiverManager(){
		return WearableObjectCommunicationManager.getInstance(mService);
	}
	
	@Override
	public boolean onWearableObjectReceived(WearableObject o) {
		Log.d("CommunicationSubService","WearableObject Received!");
		
		// This is an exact class comparison, so a subclass of Command fails it and is reported as
		// EVENT_WEAR_OBJECT_RECEIVED instead.
		if (o.getClass() == Command.class){
			mService.warnEvent(EVENT_WEAR_COMMAND_RECEIVED, o);
			
			Command c = (Command)o;
			// Commands with any other tag are only reported through the event above and change no
			// recording state.
			if (c.getTag() == 79) {
				// QuataDor commands
				if (c.getCommand().equals("RECORD")) {
					
					// This cast assumes the service is a QuataDorService. Any other
					// FenvelinService throws ClassCastException here.
					QuataDorService se = (QuataDorService)mService;
					
					// recorder status 2: start recording
					if (TrackRecorder.getInstance().getCurrentStatus() == 2) {
						se.getRecorderInterface().startTrackRecording();
					}
					
				} else if (c.getCommand().equals("PAUSE")) {
					
					QuataDorService se = (QuataDorService)mService;
					
					
					// PAUSE acts in every status except 2, the exact opposite of the RECORD check.
					// After stopping it also hides the notification.
					if (TrackRecorder.getInstance().getCurrentStatus() != 2) {
						se.getRecorderInterface().stopTrackRecording();
						se.hideNotification();
					}
					
				}
			}
			
				
		} else { 
			mService.warnEvent(EVENT_WEAR_OBJECT_RECEIVED, o);
		}
		return true;
	}
	@Override
	public void onACKReceived(WearableObject wo) {
		Log.d("CommunicationSubService","ACK Received!");
		mService.warnEvent(EVENT_WEAR_ACK_RECEIVED, wo);
	}
	
	@Override
	public void onACKFailed(WearableObject wo) {
		Log.d("CommunicationSubService","ACK Failed (received or timeout) !");
		mService.warnEvent(EVENT_WEAR_ACK_FAILED, wo);
	}
	@Override
	public void onError(WearableObject wo, Exception reason) {
		Log.d("CommunicationSubService", "Send Failed!");
		// warnEvent takes a single payload, so the failed object and its exception are sent
		// together under the keys "object" and "reason".
		HashMap<String, Object> h = new HashMap<String, Object>();
		h.put("object", wo);
		h.put("reason", reason);
		mService.warnEvent(EVENT_WEAR_ERROR, h);
	}

	
	/**
	 * Builds a Command from the text and the tag. For example, sendCommand(79, "RECORD") produces
	 * the shape that onWearableObjectReceived reacts to. Exceptions from sending reach the caller.
	 */
	public void sendCommand(int tag, String command) throws Exception{
		Command c = new Command(command);
		c.setTag(tag);
		getReceiverManager().sendWearableObject(c);

	}
	
	public void sendWearableObject(WearableObject o) throws Exception {
		getReceiverManager().sendWearableObject(o);
	}
	
	/** Disconnects the receiver manager and removes this listener from it */
	public void removeListeners(){
		getReceiverManager().removeListenerAndDisconnect();
		getReceiverManager().removeWearableObjectReceiverListener(this);
	}
}
