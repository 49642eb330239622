/*
 * Orders tracks by title with String.compareTo, which is case-sensitive and goes by character
 * code; descending order swaps the two tracks.
 */
package com.fenvelin.adapters.comparators;

import com.fenvelin.parser.Track;

public class TitleComparator extends TrailDataComparator {

	public TitleComparator(final int order) {
		mOrder = order;
	}

	@Override
	public int compare(Track o1, Track o2) {
		Track track1 = o1;
		Track track2 = o2;
		
		// check if the order must be reverted
		if(this.mOrder == COMPARATOR_DESCENT) {
			track1 = o2; 
			track2 = o1;
		}
	
		String Name1 = track1.getTitle();
		String Name2 = track2.getTitle();
		
		// compare the titles
		return Name1.compareTo(Name2);
	}

}
