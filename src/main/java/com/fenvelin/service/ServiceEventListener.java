package com.fenvelin.service;

/**
 * Receives events from FenvelinService.warnEvent; args may be null, depending on the event.
 */
public interface ServiceEventListener {

	public void onEvent(int event, Object args);
	
}
