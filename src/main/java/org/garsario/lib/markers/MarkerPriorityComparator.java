/*
 * Orders markers by ascending priority number, so lower values sort first. The left operand's
 * exact class decides how priority is read, and operands of any other class compare equal.
 */
package org.garsario.lib.markers;

import java.util.Comparator;

public class MarkerPriorityComparator<T> implements Comparator<T> {

	
	@Override
	public int compare(T lhs, T rhs) {
		int result = -1;
		
		// The test is on the exact class, so an instance of a subclass of POIMarker falls through
		// to the equal-result branch.
		if(lhs.getClass() == POIMarker.class) {
			int prio_self = FilterMarker.priorityForType(((Marker) lhs).getType());
			int prio_other = FilterMarker.priorityForType(((Marker) rhs).getType());
			
			if(prio_self < prio_other)
				result = -1;
			else if(prio_self > prio_other)
				result = 1;
			else
				result = 0;
		} else if(lhs.getClass() == FilterMarker.class) {
			int prio_self = ((FilterMarker) lhs).getPriority();
			int prio_other = ((FilterMarker) rhs).getPriority();

			if(prio_self < prio_other)
				result = -1;
			else if(prio_self > prio_other)
				result = 1;
			else
				result = 0;
		} else {
			result = 0;
		}
		
		return result;
	}

}
