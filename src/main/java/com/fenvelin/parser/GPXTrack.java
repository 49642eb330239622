/*
 * Marks a path as a GPX trk; it adds nothing to GPXPath.
 */
package com.fenvelin.parser;

/**
 * The trk of a GPX file; its points are the GPXObject's trail points.
 */
public class GPXTrack extends GPXPath {

	private static final long serialVersionUID = 1L;
}
