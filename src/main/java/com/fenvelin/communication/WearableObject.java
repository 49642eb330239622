/*
 * Pairs a Serializable payload with an int tag that is 0 unless set. The tag is serialized along
 * with the payload, and commands also put it first in their message text.
 */
package com.fenvelin.communication;

import java.io.Serializable;

public class WearableObject implements Serializable {

	private final Serializable mObject;

	private int mTag;

	public WearableObject(Serializable o) {
		mObject = o;
	}

	public Serializable getSerializable() {
		return mObject;
	}

	public void setTag(int tag) {
		mTag = tag;
	}

	public int getTag() {
		return mTag;
	}

}
