package com.fenvelin.libs.sityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.timebomb.AppAvailabilityResponse;
import com.fenvelin.sit.entities.CriteriaMultipleValues;
import com.fenvelin.sit.entities.CriteriaPlaces;
import com.fenvelin.sit.entities.Places;
import com.fenvelin.sit.entities.PlacesList;
import com.fenvelin.trailmanager.entities.MapTypes;
import com.sity.standin.StandInServer;

import java.util.ArrayList;
import java.util.Arrays;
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
	public void placesOfOneTypeAroundAPoint() throws Exception {
		PlacesList list = SityAPI.getPlaces("evenements", 50.45, 5.95, 20000);
		ArrayList<Places> places = list.getPlaces();
		assertEquals(2, places.size());
		for (Places p : places)
			assertEquals("evenements", p.getIdPlaceType().getAliasPlaceType());
		// the festival is over: only the market is left once past events are dropped
		ArrayList<Places> current = list.getPlaces(true);
		assertEquals(1, current.size());
		assertEquals(Integer.valueOf(104), current.get(0).getIdPlace());
		assertEquals(50.492, current.get(0).getLatitude(), 1e-9);
	}

	@Test
	public void onePlaceByItsId() throws Exception {
		Places place = SityAPI.getPlace(105);
		assertEquals("visitespassion", place.getIdPlaceType().getAliasPlaceType());
		assertEquals("Abbaye de Stavelot", place.getPlaceNameFr());
	}

	@Test(expected = SityAPIException.class)
	public void anUnknownPlaceFails() throws Exception {
		SityAPI.getPlace(999);
	}

	@Test
	public void trailDetailsWithWaymarkAndHuntingClosures() throws Exception {
		SityAPITrailDetails details = SityAPI.getTrailDetails(1001);
		assertEquals(Integer.valueOf(3), details.getTrailDetails().getBalise());
		CriteriaPlaces closures = null;
		for (CriteriaPlaces c : details.getSitData().getCriteriaPlacesCollection())
			if (c.getCriteria().getAliasCriteria().equals("periodes_fermeture"))
				closures = c;
		Collection<CriteriaMultipleValues> dates = closures.getCriteriaMultipleValuesCollection();
		assertEquals(2, dates.size());
		for (CriteriaMultipleValues d : dates)
			assertTrue(d.getValueDate() != null);
	}

	@Test
	public void osmMapTypeGivesATileTemplate() throws Exception {
		MapTypes osm = SityAPI.getMapType("osm_topo", 10);
		assertEquals("https://localhost:8443/getmap_topo/osm_topo/DYN_Z/DYN_X/DYN_Y.png", osm.getMapUrl());
	}

	@Test
	public void availabilityIsParsed() throws Exception {
		AppAvailabilityResponse answer = SityAPI.getAppAvailability();
		assertEquals("none", answer.getState());
		assertEquals("https://www.trailapp.example/", answer.getWebPage());
	}

	@Test
	public void filterKeepsTheTrailsHavingTheCriterion() throws Exception {
		ArrayList<Integer> ids = new ArrayList<Integer>(Arrays.asList(1001, 1002, 1003, 1004));
		assertEquals(Arrays.asList(1002), SityAPI.getFilteredTrailsIDs(false, 1000, ids, "sit_type_velo_loisir=on"));
		assertEquals(Arrays.asList(1004), SityAPI.getFilteredLocalTrailsIDs(ids, "sit_type_velo_sportif=on"));
	}

	@Test
	public void aQrCodeOpensAsManyTransactionsAsItHasUses() throws Exception {
		FenvelinApplication.getPreferences().edit().putString("username", "carol").commit();
		assertNull(SityAPI.checkExistingTransaction(1005));
		StandInServer.addQrCode("QR-1005-B", 1005, 2);
		int left = SityAPI.getTimesLeft("QR-1005-B", 1005);
		int id = SityAPI.initiateTransactionAndGetTransactionID("QR-1005-B", 1005);
		assertEquals(left - 1, SityAPI.getTimesLeft("QR-1005-B", 1005));
		assertEquals(Integer.valueOf(id), SityAPI.checkExistingTransaction(1005).getIdTransactionScan());
		SityAPI.completeTransactionSimple(1005, id);
		assertEquals("completed", SityAPI.checkExistingTransaction(1005).getStatusTransactionScan());
		assertEquals(0, SityAPI.getTimesLeft("QR-1005-SPENT", 1005));
	}
}
