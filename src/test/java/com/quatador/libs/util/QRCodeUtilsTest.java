package com.quatador.libs.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRCodeUtilsTest {

	@Test
	public void classifiesEachKindOfCode() {
		assertEquals(QRCodeUtils.QR_TRAIL, QRCodeUtils.GetTypeResult("https://www.trailsite.example/tours/rando-col-42.html"));
		assertEquals(QRCodeUtils.QR_TRAIL, QRCodeUtils.GetTypeResult("http://www.toursite.example/tours/rando-lac-7.html"));
		assertEquals(QRCodeUtils.QR_TYPE_ACTION, QRCodeUtils.GetTypeResult("https://qr.mapservice.example/map/open"));
		assertEquals(QRCodeUtils.QR_TRAILS_CATALOG, QRCodeUtils.GetTypeResult("http://www.tours-portal.example/tours/user/jdoe"));
		assertEquals(QRCodeUtils.QR_CLASSIC_WEBSITE, QRCodeUtils.GetTypeResult("www.example.org"));
		assertEquals(QRCodeUtils.QR_UNKNOWN, QRCodeUtils.GetTypeResult("Refuge des Aiguilles"));
	}

	@Test
	public void trailIdIsTheLastDashedNumber() {
		assertEquals(42, QRCodeUtils.getTrailID("https://www.trailsite.example/tours/rando-col-du-lac-42.html"));
		assertEquals(0, QRCodeUtils.getTrailID("https://www.trailsite.example/tours/rando-col.html"));
	}
}
