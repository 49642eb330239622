/*
 * A checked exception naming the content identifier that cannot be used, and why: an update is
 * available or there is no usable data.
 */
package com.fenvelin.moredata;

public class NotReadyToUseException extends Exception {
	public static enum Status {UpdateAvailable, NoData};
	
	String mIdentifier;
	Status mStatus;
	public NotReadyToUseException(String identifier, Status status) {
		mIdentifier = identifier;
		mStatus = status;
	}
	
	public String getIdentifier() {
		return mIdentifier;
	}
	
	public Status getStatus() {
		return mStatus;
	}
}
