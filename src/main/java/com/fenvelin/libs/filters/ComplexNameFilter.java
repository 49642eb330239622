/*
 * Selects tracks whose name contains every word in a list, given directly or as one
 * semicolon-separated string; null tracks or names always fail, and an empty list passes any named
 * track.
 */
package com.fenvelin.libs.filters;

import com.fenvelin.parser.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple filter for selecting Trails by common words in their names
 */
public class ComplexNameFilter extends TrackListFilter {

	@SuppressWarnings("unused")
	private String mName;
	private List<String> mFilters;

	public ComplexNameFilter(String filterString, String name) {
		mFilters = filterStringToList(filterString);
		mName = name;
	}

	public ComplexNameFilter(List<String> filters, String name) {
		mFilters = filters;
		mName = name;
	}

	public static List<String> filterStringToList(String filterString) {
		// Example: "north;loop" yields ["north", "loop"]; split drops trailing empty strings, so
		// "a;" yields only ["a"].
		String[] spl = filterString.split(";");
		ArrayList<String> filters = new ArrayList<String>(spl.length);
		for (int i = 0; i < spl.length; i++)
			filters.add(spl[i]);
		return filters;
	}

	@Override
	public boolean check(Track track) {
		boolean matches = true;
		if (track != null && track.getName() != null) {
			String name = track.getName();
			for (int i = 0; i < mFilters.size(); i++) {
				String filter = mFilters.get(i);

				// Matching is a case-sensitive substring test, and the first missing word ends the
				// loop.
				if (!name.contains(filter)) {
					matches = false;
					break;
				}
			}
		} else
			matches = false;

		return matches;
	}

}
