/*
 * Keeps the innermost open wpt, path, point and link in fields that the start calls set and the
 * end calls clear. The handle calls route each text to whichever of them is open. Points of every
 * trk and rte are read, but only those of the first of each kind are stored, in two lists.
 * getGPXObject picks one of the two lists at the end.
 */
package com.fenvelin.parser;

import org.xml.sax.AttributeList;
import org.xml.sax.SAXException;

import java.util.Vector;

/**
 * Builds a GPXObject from GPXParser's callbacks. The trail points are those of the first trk, or
 * of the first rte when the file has no trk; later trk or rte are skipped. Each wpt becomes a point
 * of interest (micro-degrees), its links becoming its medias. A name or desc with a lang attribute
 * is kept under that language (and the language noted as available), without one under "all" for
 * a point and as the plain name or description for the file. A point without readable lat and lon
 * makes the file unreadable.
 */
@SuppressWarnings("deprecation")
public class GPXHandlerImpl implements GPXHandler {

	private GPXObject obj = new GPXObject();
	private Vector<GeoPointer> trkPoints = new Vector<GeoPointer>();
	private Vector<GeoPointer> rtePoints = new Vector<GeoPointer>();
	private PointOfInterest poi;
	private GPXPath path;
	private GeoPointer point;
	private MediaPoint media;
	private boolean inAuthor;

	/**
	 * Any failure, such as a missing attribute or a value that is not a number, becomes a
	 * SAXException, which ends the whole parse.
	 */
	private static double coordinate(AttributeList attrs, String name) throws SAXException {
		try {
			return Double.parseDouble(attrs.getValue(name).trim());
		} catch (Exception e) {
			throw new SAXException("point without a readable " + name);
		}
	}

	private GeoPointer newPoint(AttributeList attrs) throws SAXException {
		return new GeoPointer(coordinate(attrs, "lat"), coordinate(attrs, "lon"));
	}

	/**
	 * Notes a language even when the caller then drops the text, so names of points or links still
	 * count as available languages. "all" and repeats are not added.
	 */
	private String language(AttributeList attrs) {
		String lang = attrs.getValue("lang");
		if (lang != null && !lang.equals("all") && !obj.availableLanguages.contains(lang))
			obj.availableLanguages.add(lang);
		return lang;
	}

	public void start_wpt(AttributeList attrs) throws SAXException {
		GeoPointer gp = newPoint(attrs);
		poi = new PointOfInterest();
		// Stored in micro-degrees: a lat of 45.5 becomes 45500000.0.
		poi.setLat(gp.getLatitude() * 1E6);
		poi.setLongitude(gp.getLongitude() * 1E6);
	}

	public void end_wpt() {
		obj.points.add(poi);
		poi = null;
	}

	public void start_rte(AttributeList attrs) {
		// Every rte gets a new object to hold its name and summary, but only the first becomes
		// obj.route; a later rte fills an object that nothing keeps.
		path = new GPXRoute();
		if (obj.route == null)
			obj.route = (GPXRoute) path;
	}

	public void end_rte() {
		path = null;
	}

	public void start_rtept(AttributeList attrs) throws SAXException {
		point = newPoint(attrs);
	}

	public void end_rtept() {
		// The identity check against obj.route drops the points of any later rte.
		if (path != null && path == obj.route)
			rtePoints.add(point);
		point = null;
	}

	public void start_trk(AttributeList attrs) {
		path = new GPXTrack();
		if (obj.track == null)
			obj.track = (GPXTrack) path;
	}

	public void end_trk() {
		path = null;
	}

	public void start_trkpt(AttributeList attrs) throws SAXException {
		point = newPoint(attrs);
	}

	public void end_trkpt() {
		// The same identity check against obj.track keeps only the first trk's points.
		if (path != null && path == obj.track)
			trkPoints.add(point);
		point = null;
	}

	public void start_link(AttributeList attrs) {
		// Only links inside a wpt are kept; elsewhere media stays null and end_link does nothing.
		if (poi != null) {
			media = new MediaPoint();
			media.setUrl(attrs.getValue("href"));
			if (attrs.getValue("lang") != null)
				media.setLang(attrs.getValue("lang"));
		}
	}

	public void end_link() {
		// media is only set while a wpt is open, so poi is not null here.
		if (media != null)
			poi.addMedia(media);
		media = null;
	}

	public void start_author(AttributeList attrs) {
		inAuthor = true;
	}

	public void handle_author(String chunk, AttributeList attrs) {
		// In GPX 1.1 the author's own text is only whitespace around its nested name, so the
		// trimmed chunk is "" and the name already taken stays.
		inAuthor = false;
		if (!chunk.equals(""))
			obj.author = chunk;
	}

	public void handle_name(String chunk, AttributeList attrs) {
		String lang = language(attrs);
		// Names of trail points and links are not kept.
		if (point != null || media != null)
			return;
		if (inAuthor)
			obj.author = chunk;
		else if (poi != null)
			poi.addName(lang != null ? lang : "all", chunk);
		else if (path != null) {
			// A name without lang always replaces the path name, while one with lang only fills an
			// empty name. So a French name "A" followed by a plain name "B" gives B, and the
			// reverse order also gives B.
			if (lang == null || path.name.equals(""))
				path.name = chunk;
		} else if (lang != null)
			obj.gpxInfoName.put(lang, chunk);
		else
			obj.name = chunk;
	}

	public void handle_desc(String chunk, AttributeList attrs) {
		String lang = language(attrs);
		// Descriptions of trail points, links, trk and rte are dropped.
		if (point != null || media != null || path != null)
			return;
		if (poi != null)
			poi.addDesc(lang != null ? lang : "all", chunk);
		else if (lang != null)
			obj.gpxInfoDescr.put(lang, chunk);
		else
			obj.descr = chunk;
	}

	/**
	 * Elevation and time are kept only for an open trkpt or rtept; an ele inside a wpt is ignored.
	 */
	public void handle_ele(String chunk, AttributeList attrs) {
		try {
			if (point != null)
				point.setElevation(Double.parseDouble(chunk));
		} catch (NumberFormatException e) {
			// an unreadable elevation leaves the point without one
		}
	}

	public void handle_time(String chunk, AttributeList attrs) {
		if (point != null)
			point.setTime(chunk);
	}

	public void handle_type(String chunk, AttributeList attrs) {
		// A type inside a link describes the media; otherwise it is the wpt's own type.
		if (media != null)
			media.setType(chunk);
		else if (poi != null)
			poi.setType(chunk);
	}

	public void handle_text(String chunk, AttributeList attrs) {
		if (media != null)
			media.setTitle(chunk);
	}

	public void handle_activity(String chunk, AttributeList attrs) {
		// The second argument to TracksHandlerImpl.toInt matches the field's initial value in
		// GPXPath: 0 here, and Track.NO_CLIMB for thg and thl.
		if (path != null)
			path.activity = TracksHandlerImpl.toInt(chunk, 0);
	}

	public void handle_distance(String chunk, AttributeList attrs) {
		if (path != null)
			path.distance = TracksHandlerImpl.toInt(chunk, 0);
	}

	public void handle_duration(String chunk, AttributeList attrs) {
		if (path != null)
			path.duration = TracksHandlerImpl.toInt(chunk, 0);
	}

	public void handle_thg(String chunk, AttributeList attrs) {
		if (path != null)
			path.thg = TracksHandlerImpl.toInt(chunk, Track.NO_CLIMB);
	}

	public void handle_thl(String chunk, AttributeList attrs) {
		if (path != null)
			path.thl = TracksHandlerImpl.toInt(chunk, Track.NO_CLIMB);
	}

	public GPXObject getGPXObject() {
		// A trk wins even when it has no points: a file with an empty trk and a filled rte gives
		// no trail points.
		obj.trailPoints = obj.track != null ? trkPoints : rtePoints;
		return obj;
	}
}
