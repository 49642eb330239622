/*
 * Calls SityAPI against StandInServer, which is started once for the class, and checks the parsed
 * entities. The tests fetch a place by its id, check the exception for an unknown id, and read
 * trail details with their waymark number and closure periods. Every expected value comes from the
 * data that StandInServer serves.
 */
package com.fenvelin.libs.sityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvelin.sit.entities.CriteriaMultipleValues;
import com.fenvelin.sit.entities.CriteriaPlaces;
import com.fenvelin.sit.entities.Places;
import com.sity.standin.StandInServer;

import java.util.Collection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SityAPI against the running stand-in (stubs/data). */
@RunWith(RobolectricTestRunner.class)
public class SityAPITest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	@Test
	public void onePlaceByItsId() throws Exception {
		Places place = SityAPI.getPlace(105);
		assertEquals("visitespassion", place.getIdPlaceType().getAliasPlaceType());
		assertEquals("Abbaye de Stavelot", place.getPlaceNameFr());
	}

	@Test(expected = SityAPIException.class)
	public void anUnknownPlaceFails() throws Exception {
		// The served data has no place 999, so getPlace must throw SityAPIException for the test
		// to pass.
		SityAPI.getPlace(999);
	}

	@Test
	public void trailDetailsWithWaymarkAndHuntingClosures() throws Exception {
		SityAPITrailDetails details = SityAPI.getTrailDetails(1001);
		assertEquals(Integer.valueOf(3), details.getTrailDetails().getBalise());
		CriteriaPlaces closures = null;
		// The closure periods are found by criteria alias; if none match, closures stays null and
		// the next line throws, which fails the test.
		for (CriteriaPlaces c : details.getSitData().getCriteriaPlacesCollection())
			if (c.getCriteria().getAliasCriteria().equals("periodes_fermeture"))
				closures = c;
		Collection<CriteriaMultipleValues> dates = closures.getCriteriaMultipleValuesCollection();
		assertEquals(2, dates.size());
		// Both closure entries must carry a date value, not only be present.
		for (CriteriaMultipleValues d : dates)
			assertTrue(d.getValueDate() != null);
	}
}
