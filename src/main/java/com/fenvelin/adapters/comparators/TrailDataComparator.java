package com.fenvelin.adapters.comparators;

import com.fenvelin.parser.Track;

import java.util.Comparator;

/**
 * Generic abstract class that implements the mechanism to compare two items
 */
public abstract class TrailDataComparator implements Comparator<Track> {

	
	// Attributes 
	protected int mOrder;
	
	// Constants to define the order of the sort operations
	public static int COMPARATOR_ASCENT = 0;
	/**
	 * These fields are neither final nor enums, and subclasses compare mOrder against them with
	 * ==.
	 */
	public static int COMPARATOR_DESCENT = 1;
}
