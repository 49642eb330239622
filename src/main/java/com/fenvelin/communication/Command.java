/*
 * A WearableObject with no serializable payload, only a text command; toString yields
 * "tag;command", which are the first two fields of the message the manager sends and splits.
 */
package com.fenvelin.communication;

public class Command extends WearableObject {

	private final String mCommand;

	public Command(String command) {
		super(null);
		mCommand = command;
	}

	public String getCommand() {
		return mCommand;
	}

	@Override
	public String toString() {
		return getTag() + ";" + mCommand;
	}
}
