package com.fenvelin.adapters.comparators;

import com.fenvelin.parser.Track;

/**
 * Sorts tracks by Track.getDistance(), the trail's length; zero or negative counts as missing and
 * always goes last, in either order.
 */
public class DistanceComparator extends TrailDataComparator {

	public DistanceComparator(final int order) {
		mOrder = order;
	}

	@Override
	public int compare(Track o1, Track o2) {
		int compareValue;
		Track searchItem1 = o1;
		Track searchItem2 = o2;
		
		// tracks without a distance (zero or negative value) are sorted last
		if(searchItem1.getDistance() <= 0 && searchItem2.getDistance() <= 0) {
			compareValue = 0;
		} else if (searchItem1.getDistance() <= 0) {
			compareValue = 1;
		} else if (searchItem2.getDistance() <= 0) {
			compareValue = -1;
		} else {
			
			// check the order (descent or ascent)
			if(this.mOrder == COMPARATOR_DESCENT) {
				searchItem1 = o2;
				searchItem2 = o1;
			}
			
			int value1 = searchItem1.getDistance();
			int value2 = searchItem2.getDistance();
			
			compareValue = new Integer(value1).compareTo(new Integer(value2));
		}
		
		return compareValue;
	}
}
