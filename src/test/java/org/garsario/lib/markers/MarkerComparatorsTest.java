/*
 * Sorts POIMarkers with the distance comparator and the priority comparator, and checks the
 * resulting order of names.
 */
package org.garsario.lib.markers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerComparatorsTest {

	/**
	 * Every marker sits at 45, 6 with an empty URL, so only the type and distance set here tell
	 * them apart.
	 */
	private static POIMarker poi(String name, String type, double distance) {
		POIMarker m = new POIMarker(name, 45, 6, 0, "");
		m.setType(type);
		m.setDistance(distance);
		return m;
	}

	private static List<String> names(List<Marker> markers) {
		List<String> names = new ArrayList<String>();
		for (Marker m : markers)
			names.add(m.getName());
		return names;
	}

	@Test
	public void distanceComparatorPutsTheNearestFirst() {
		List<Marker> markers = new ArrayList<Marker>(Arrays.asList(
				poi("far", "city", 3000), poi("near", "river", 20), poi("mid", "city", 500)));
		Collections.sort(markers, new MarkerDistanceComparator<Marker>());
		assertEquals(Arrays.asList("near", "mid", "far"), names(markers));
	}

	@Test
	public void priorityComparatorRanksCitiesFirstAndUnknownTypesLast() {
		List<Marker> markers = new ArrayList<Marker>(Arrays.asList(poi("station", "railway", 1),
				poi("school", "edu", 2), poi("peak", "mountain", 3), poi("town", "city", 4), poi("wood", "forest", 5)));
		Collections.sort(markers, new MarkerPriorityComparator<Marker>());
		// City ranks above mountain, forest and railway, in that order. The unknown type edu comes
		// last even though its distance, 2, is not the largest.
		assertEquals(Arrays.asList("town", "peak", "wood", "station", "school"), names(markers));
	}
}
