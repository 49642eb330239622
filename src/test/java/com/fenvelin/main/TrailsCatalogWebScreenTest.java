/*
 * Checks how the catalogue web screen reacts to pages its web view finishes loading. The list page
 * keeps it open, while a trail page or a QR detail page ends it with a result code that carries
 * the trail's number. The back key returns the caller's "from" value as the result. Each test
 * starts from the catalogue URL stored in preferences, which the screen loads when it is created.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fenvelin.libs.managers.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a trail in the web catalogue opened from a QR code. */
@RunWith(RobolectricTestRunner.class)
public class TrailsCatalogWebScreenTest {

	private TrailsCatalogWebScreen screen;
	private WebView web;

	@Before
	public void openTheCatalogue() {
		// The screen reads its start URL from this preference while it is being created, so the
		// value must be stored before the activity is built.
		PreferencesManager.getInstance().putStringForPreference("trails_catalog_url", "https://www.tours-portal.example/tours/mobilelist-alice.html");
		// The "from" extra is what the back key later hands back as the result code; see
		// backGoesToTheScreenThatOpenedIt.
		screen = Robolectric.buildActivity(TrailsCatalogWebScreen.class, new Intent().putExtra("from", 100)).setup().get();
		web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("https://www.tours-portal.example/tours/mobilelist-alice.html", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Calls onPageFinished directly, as the web view would after a load; no page content is
	 * fetched, so only the URL matters.
	 */
	private void pageLoaded(String url) {
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	@Test
	public void aTrailPageReturnsItsTrail() {
		pageLoaded("https://www.tours-portal.example/tours/mobilelist-alice.html");
		assertFalse(screen.isFinishing());
		pageLoaded("https://www.tours-portal.example/tours/mobile-1002.html");
		// The expected code ends in 1002, the number in the page name mobile-1002.html, and the
		// page also finishes the screen.
		assertEquals(101002, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aQrDetailPageKeepsItsSerialForTheDownload() {
		pageLoaded("https://qr.trailcodes.example/QRManager/mobiledetail.jsp?serial=QR-1005-A&id_rando=1005");
		assertEquals(101005, shadowOf(screen).getResultCode());
		// The serial parameter is stored under "rando-serialqr" for the later download, while
		// id_rando supplies the 1005 in the result code.
		assertEquals("QR-1005-A", PreferencesManager.getInstance().getStringForPreference("rando-serialqr", ""));
	}

	@Test
	public void backGoesToTheScreenThatOpenedIt() {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(100, shadowOf(screen).getResultCode());
	}
}
