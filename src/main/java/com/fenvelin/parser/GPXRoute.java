/*
 * Marks a path as a GPX rte so GPXObject can keep it apart from a trk; it adds no data.
 */
package com.fenvelin.parser;

/**
 * The rte of a GPX file that has no trk; its points are the GPXObject's trail points.
 */
public class GPXRoute extends GPXPath {

	private static final long serialVersionUID = 1L;
}
