/*
 * Receives parse events from TracksParser and fills one Track at a time. start_trail creates the
 * Track, the handle_ methods set its fields from element text, and end_trail adds it to the list
 * that getTracks returns. Text becomes numbers through toInt and toE6, which return a fallback
 * instead of throwing.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;

/**
 * Builds the Tracks of a trails list (see TracksParser for the XML). A trail's id is the id
 * attribute of its trail element. Numbers that are missing or unreadable keep the Track's
 * defaults (difficulty and rating -1, climbs -999999, others 0); decimals are rounded.
 * Elements outside a trail are ignored.
 */
@SuppressWarnings("deprecation")
public class TracksHandlerImpl implements TracksHandler {

	private Tracks tracks = new Tracks();
	/** The trail being read; outside a trail, a spare one that is never kept. */
	private Track track = new Track();

	/**
	 * Trims the text, accepts a comma as the decimal mark and rounds: "12,6" gives 13. Null, empty
	 * or "abc" text fails to parse and returns defaultValue.
	 */
	static int toInt(String value, int defaultValue) {
		try {
			return (int) Math.round(Double.parseDouble(value.trim().replace(',', '.')));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Degrees as text to micro-degrees; 0 when missing or unreadable. */
	static int toE6(String value) {
		try {
			// No comma handling here: "50,5" cannot be parsed and gives 0.
			return (int) Math.round(Double.parseDouble(value.trim()) * 1E6);
		} catch (Exception e) {
			return 0;
		}
	}

	public void start_trails(AttributeList attrs) {
		// Starts a fresh list, so trails read before a second trails element are dropped.
		tracks = new Tracks();
	}

	public void end_trails() {
	}

	public void start_trail(AttributeList attrs) {
		track = new Track();
		// A missing or unreadable id gives 0.
		track.setTrailID(toInt(attrs.getValue("id"), 0));
	}

	public void end_trail() {
		tracks.addTrack(track);
		// Replaced right away, so elements after this trail write into a spare Track and never
		// touch the one just added.
		track = new Track();
	}

	public void handle_start(AttributeList attrs) {
		String lon = attrs.getValue("lon");
		track.setLat(toE6(attrs.getValue("lat")));
		// lon wins when both attributes are present.
		track.setLon(toE6(lon != null ? lon : attrs.getValue("lng")));
	}

	public void handle_title(String chunk, AttributeList attrs) {
		track.setTitle(chunk);
	}

	public void handle_name(String chunk, AttributeList attrs) {
		track.setName(chunk);
	}

	public void handle_difficulty(String chunk, AttributeList attrs) {
		track.setDifficulty(toInt(chunk, -1));
	}

	public void handle_rating(String chunk, AttributeList attrs) {
		track.setRating(toInt(chunk, -1));
	}

	public void handle_distance(String chunk, AttributeList attrs) {
		track.setDistance(toInt(chunk, 0));
	}

	public void handle_uphill(String chunk, AttributeList attrs) {
		track.setUphill(toInt(chunk, Track.NO_CLIMB));
	}

	public void handle_downhill(String chunk, AttributeList attrs) {
		track.setDownhill(toInt(chunk, Track.NO_CLIMB));
	}

	public void handle_activity(String chunk, AttributeList attrs) {
		track.setActivity(toInt(chunk, 0));
	}

	public void handle_owner(String chunk, AttributeList attrs) {
		track.setOwner(chunk);
	}

	public void handle_username(String chunk, AttributeList attrs) {
		track.setUsername(chunk);
	}

	public void handle_created(String chunk, AttributeList attrs) {
		track.setCreated(chunk);
	}

	public void handle_tps(String chunk, AttributeList attrs) {
		track.setTime(toInt(chunk, 0));
	}

	public Tracks getTracks() {
		return tracks;
	}
}
