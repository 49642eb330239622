/*
 * Orders tracks by Track.getTime() in the direction set at construction; a time of zero or below
 * counts as missing and always sorts after tracks with a positive time.
 */
package com.fenvelin.adapters.comparators;

import com.fenvelin.parser.Track;

public class DurationComparator extends TrailDataComparator {

	public DurationComparator(final int order) {
		mOrder = order;
	}

	@Override
	public int compare(Track o1, Track o2) {

		int compareValue;
		Track searchItem1 = o1;
		Track searchItem2 = o2;
		
		// tracks without a duration (zero or negative value) are sorted last
		if(searchItem1.getTime() <= 0 && searchItem2.getTime() <= 0) {
			compareValue = 0;
		} else if (searchItem1.getTime() <= 0) {
			compareValue = 1;
		} else if (searchItem2.getTime() <= 0) {
			compareValue = -1;
		} else {
			
			// check the order (descent or ascent)
			if(this.mOrder == COMPARATOR_DESCENT) {
				searchItem1 = o2;
				searchItem2 = o1;
			}
			
			// The times are compared as doubles, so 30 against 45 yields -1 ascending and 1
			// descending.
			double value1 = searchItem1.getTime();
			double value2 = searchItem2.getTime();
			
			compareValue = new Double(value1).compareTo(new Double(value2));
		}
		
		return compareValue;
	}

}
