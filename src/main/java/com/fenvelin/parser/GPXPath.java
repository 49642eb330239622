/*
 * Summary values of a trk or rte, written directly by GPXHandlerImpl while the path is open and
 * read through getters after parsing.
 */
package com.fenvelin.parser;

import java.io.Serializable;

/**
 * What a GPX trk or rte tells of the trail as a whole, from its name and its extensions
 * (activity, distance in metres, duration in minutes, total height gain and loss in metres).
 */
public abstract class GPXPath implements Serializable {

	private static final long serialVersionUID = 1L;

	String name = "";
	int activity;
	int distance;
	int duration;
	/**
	 * Climbs start at Track.NO_CLIMB, the same value given when thg or thl is unreadable; the
	 * other numbers start at 0.
	 */
	int thg = Track.NO_CLIMB;
	int thl = Track.NO_CLIMB;

	public String getName() {
		return name;
	}

	public int getActivity() {
		return activity;
	}

	public int getDistance() {
		return distance;
	}

	public int getDuration() {
		return duration;
	}

	public int getThg() {
		return thg;
	}

	public int getThl() {
		return thl;
	}
}
