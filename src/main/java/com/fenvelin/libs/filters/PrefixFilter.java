/*
 * Passes a track only when it and its name are non-null and the name starts with the given prefix,
 * case-sensitively; an empty prefix passes every named track.
 */
package com.fenvelin.libs.filters;

import com.fenvelin.parser.Track;

/**
 * Simple filter for selecting Trails by their name prefix
 */
public class PrefixFilter extends TrackListFilter {

	private String mFilter;
	@SuppressWarnings("unused")
	private String mName;

	public PrefixFilter(String filter, String name) {
		mFilter = filter;
		mName = name;
	}

	@Override
	public boolean check(Track track) {
		boolean matches;

		matches = track != null && track.getName() != null && track.getName().startsWith(mFilter);

		return matches;
	}

}
