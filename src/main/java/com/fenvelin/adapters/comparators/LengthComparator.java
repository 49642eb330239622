package com.fenvelin.adapters.comparators;

import com.fenvelin.parser.Track;

/**
 * Sorts tracks by Track.getLength(), the distance from the reference location that the list
 * adapter sets; zero or negative counts as missing and always goes last, in either order.
 */
public class LengthComparator extends TrailDataComparator {

	public LengthComparator(final int order) {
		mOrder = order;
	}

	@Override
	public int compare(Track o1, Track o2) {
		int compareValue;
		Track searchItem1 = o1;
		Track searchItem2 = o2;
		
		// tracks without a length (zero or negative value) are sorted last
		if(searchItem1.getLength() <= 0 && searchItem2.getLength() <= 0) {
			compareValue = 0;
		} else if (searchItem1.getLength() <= 0) {
			compareValue = 1;
		} else if (searchItem2.getLength() <= 0) {
			compareValue = -1;
		} else {
			
			// check the order (descent or ascent)
			if(this.mOrder == COMPARATOR_DESCENT) {
				searchItem1 = o2;
				searchItem2 = o1;
			}
			
			Double value1 = searchItem1.getLength();
			Double value2 = searchItem2.getLength();
			
			// Double.compareTo orders NaN after every other value, keeping the sort consistent.
			compareValue = new Double(value1).compareTo(new Double(value2));
		}
		
		return compareValue;
	}

}
