package com.fenvelin.libs.filters;

import com.fenvelin.parser.Track;

/**
 * Abstract class for creating Track filters.
 * See also {@link ComplexNameFilter}, {@link IDsListFilter}, {@link PrefixFilter} for examples of possible filters 
 */
public abstract class TrackListFilter {
	/**
	 * Checks whether a Track passes a specific test
	 * 
	 * @param track
	 *            The Track to be checked
	 * @return true if the track passes the test, false otherwise.
	 */
	public abstract boolean check(Track track);
}
