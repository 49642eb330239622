/*
 * Picks the ordering from the left argument's exact class: ascending distance for POIMarker,
 * ascending priority for FilterMarker, and zero for any other class.
 */
package org.garsario.lib.markers;

import java.util.Comparator;

public class MarkerDistanceComparator<T> implements Comparator<T> {

	@Override
	public int compare(T lhs, T rhs) {
		int ret = -1;
		// An exact class match, so subclasses fall into the zero case; rhs is assumed to be the
		// same kind as lhs.
		if (lhs.getClass() == POIMarker.class) {
			double rangeSelf = ((Marker)lhs).getDistance();
			double rangeOther = ((Marker)rhs).getDistance();

			ret = rangeSelf < rangeOther ? -1 : (rangeSelf > rangeOther ? 1
					: 0);
		} else if (lhs.getClass() == FilterMarker.class) {
			int prioSelf = ((FilterMarker)lhs).getPriority();
			int prioOther = ((FilterMarker)rhs).getPriority();
			
			ret = prioSelf < prioOther ? -1 : (prioSelf == prioOther ? 0
					: 1);
		} else {
			ret = 0;
		}
		return ret;
	}
}
