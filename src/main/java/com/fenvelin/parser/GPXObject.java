/*
 * Holds what GPXHandlerImpl reads from a GPX file. The handler writes the package-private fields
 * directly, and other code reads them through getters that return the live collections themselves.
 * Being Serializable, it is the object GPXUtils writes to and reads back from the .o file.
 */
package com.fenvelin.parser;

import com.fenvelin.libs.maps.BBOX;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * A trail read from a GPX file (GPXUtils keeps it serialised as &lt;id&gt;.o): its points (trk or
 * rte points), its points of interest (wpt), its trk or rte summary, and the name, description and
 * author of the file. Names and descriptions given with a lang attribute are kept by language.
 */
public class GPXObject implements Serializable {

	/**
	 * Stored .o files were written with this value. Changing it makes them fail to read, and
	 * GPXUtils then converts again from the GPX file when convert is set.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set by GPXUtils after parsing; it is 0 until then.
	 */
	int trailID;
	String name = "";
	String descr = "";
	String author = "";
	HashMap<String, String> gpxInfoName = new HashMap<String, String>();
	HashMap<String, String> gpxInfoDescr = new HashMap<String, String>();
	ArrayList<String> availableLanguages = new ArrayList<String>();
	/**
	 * The trk or rte points chosen by GPXHandlerImpl.getGPXObject; GPXUtils may replace this with
	 * a simplified list.
	 */
	Vector<GeoPointer> trailPoints = new Vector<GeoPointer>();
	Vector<PointOfInterest> points = new Vector<PointOfInterest>();
	GPXTrack track;
	GPXRoute route;

	public int getTrailID() {
		return trailID;
	}

	public String getName() {
		return name;
	}

	public String getDescr() {
		return descr;
	}

	public String getAuthor() {
		return author;
	}

	public HashMap<String, String> getGpxInfoName() {
		return gpxInfoName;
	}

	public HashMap<String, String> getGpxInfoDescr() {
		return gpxInfoDescr;
	}

	/** The language codes the texts of the file come in, in order of appearance ("all" left out). */
	public ArrayList<String> getAvailableLanguages() {
		return availableLanguages;
	}

	public Vector<GeoPointer> getTrailPoints() {
		return trailPoints;
	}

	public void clearTrailPoints() {
		trailPoints.clear();
	}

	public Vector<PointOfInterest> getPoints() {
		return points;
	}

	/** The first trk of the file, or null. */
	public GPXTrack getTrack() {
		return track;
	}

	/** The first rte of the file, or null. */
	public GPXRoute getRoute() {
		return route;
	}

	/** The box around the trail points and points of interest; all zero when there are none. */
	public BBOX getBBox() {
		if (trailPoints.isEmpty() && points.isEmpty())
			return new BBOX(0, 0, 0, 0);
		// Starting bounds that any first point replaces. With a trail point at lat 45, lon 5 and a
		// point of interest at 46000000, 6000000, x spans 5 to 6 and y spans 45 to 46.
		BBOX bbox = new BBOX(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		for (GeoPointer gp : trailPoints)
			extend(bbox, gp.getLongitude(), gp.getLatitude());
		for (PointOfInterest poi : points)
			extend(bbox, poi.getLon() / 1E6, poi.getLat() / 1E6);
		return bbox;
	}

	/**
	 * x is longitude and y is latitude.
	 */
	private static void extend(BBOX bbox, double x, double y) {
		bbox.xmin = Math.min(bbox.xmin, x);
		bbox.xmax = Math.max(bbox.xmax, x);
		bbox.ymin = Math.min(bbox.ymin, y);
		bbox.ymax = Math.max(bbox.ymax, y);
	}

	/** The paths (or addresses) of every media of the points of interest. */
	public Vector<String> getAllMediasUrls() {
		// Urls come in the order of the points, then of each point's medias. After GPXUtils
		// converts a file, web urls here are local paths.
		Vector<String> urls = new Vector<String>();
		for (PointOfInterest poi : points) {
			for (MediaPoint media : poi.getMedias())
				urls.add(media.getUrl());
		}
		return urls;
	}
}
