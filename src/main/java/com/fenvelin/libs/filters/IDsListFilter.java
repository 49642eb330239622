/*
 * Passes a non-null track only when its trail ID is in the given list; the constructor keeps that
 * list itself, so later changes to it alter the results.
 */
package com.fenvelin.libs.filters;

import com.fenvelin.parser.Track;

import java.util.ArrayList;

/**
 * Simple filter for selecting Trails by their ID
 */
public class IDsListFilter extends TrackListFilter {

	@SuppressWarnings("unused")
	private String mName;
	private ArrayList<Integer> mFilter;

	public IDsListFilter(ArrayList<Integer> filter, String name) {
		mFilter = filter;
		mName = name;
	}

	@Override
	public boolean check(Track track) {
		boolean matches;

		matches = track != null && mFilter.contains(track.getTrailID());

		return matches;
	}

}
