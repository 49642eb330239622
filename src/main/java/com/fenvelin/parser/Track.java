/*
 * Holds one trail's summary as a plain serialisable bean. The list handler fills it field by field
 * while parsing, and Tracks groups, filters and sorts these beans. The field defaults mark values
 * the source did not give.
 */
package com.fenvelin.parser;

import java.io.Serializable;

/**
 * One trail of a trails list (tracklist.o, accountlist.o, locallist.o), as SearchTrails answers
 * it or as an import or a recovery builds it. The start point is in micro-degrees; distance and
 * climbs are in metres, the time in minutes. Unknown difficulty and rating are -1, unknown climbs
 * -999999.
 */
public class Track implements Serializable {

	/**
	 * Serialised lists are read back against this value, so changing it makes stored list files
	 * unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel for an unknown climb: it is the default of uphill and downhill, and the parser uses
	 * it when a climb cannot be read.
	 */
	public static final int NO_CLIMB = -999999;

	private int trailID;
	private String name = "";
	private String title = "";
	/**
	 * Difficulty and rating start at -1, so a value that was never set can be told apart from a
	 * real 0.
	 */
	private int difficulty = -1;
	private int rating = -1;
	private int distance;
	private int uphill = NO_CLIMB;
	private int downhill = NO_CLIMB;
	private int activity;
	private String owner = "";
	private String username = "";
	private String created = "";
	private int time;
	/**
	 * Micro-degrees: 50.5 degrees is stored as 50500000.
	 */
	private int lat;
	private int lon;
	/** Distance in metres from the reference location, computed when a list is shown. */
	private double lenght;

	/**
	 * Local trails have negative ids; see Tracks.getNextLocalTrailId.
	 */
	public int getTrailID() {
		return trailID;
	}

	public void setTrailID(int trailID) {
		this.trailID = trailID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The description of the trail. */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/** Length of the trail in metres. */
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getUphill() {
		return uphill;
	}

	public void setUphill(int uphill) {
		this.uphill = uphill;
	}

	public int getDownhill() {
		return downhill;
	}

	public void setDownhill(int downhill) {
		this.downhill = downhill;
	}

	/** Sport type of the trail; 0 when unknown. */
	public int getActivity() {
		return activity;
	}

	public void setActivity(int activity) {
		this.activity = activity;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		// Null is stored as an empty string, so getOwner and getUsername never return null.
		this.owner = owner == null ? "" : owner;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username == null ? "" : username;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	/** Duration in minutes. */
	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getLat() {
		return lat;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public int getLon() {
		return lon;
	}

	public void setLon(int lon) {
		this.lon = lon;
	}

	public double getLength() {
		return lenght;
	}

	public void setLenght(float lenght) {
		this.lenght = lenght;
	}
}
