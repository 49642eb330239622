/*
 * Drives the filter form screen under Robolectric. It checks the page the web view loads first,
 * then hands two URLs to the screen's WebViewClient: one that stays inside the form and one that
 * submits it. The submission must finish the screen with RESULT_OK and put the submitted query
 * string in the "result" extra.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SityTour filter form: a sent form gives its query to the trail list. */
@RunWith(RobolectricTestRunner.class)
public class TrailFilterWebScreenTest {

	@Test
	public void aSentFormReturnsItsQuery() {
		TrailFilterWebScreen screen = Robolectric.buildActivity(TrailFilterWebScreen.class).setup().get();
		// The web view is taken as the first child of the content frame, so this cast holds only
		// while the screen sets the web view as its sole content view.
		WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/SityAPI/trails/filterform?lang=en"));

		// following a link inside the form page leaves the screen open
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/SityAPI/trails/filterform?page=2"));
		// The submitted URL's path ends in filter rather than filterform, and returning true means
		// the screen takes over this load instead of the web view. Everything after the "?" is
		// what the screen must hand back.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://localhost:8443/SityAPI/trails/filter?sit_type_velo_loisir=on&x=1"));

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The extra holds the query exactly as it came, with every parameter and the "&" kept and
		// nothing decoded or dropped.
		assertEquals("sit_type_velo_loisir=on&x=1", shadowOf(screen).getResultIntent().getStringExtra("result"));
		assertTrue(screen.isFinishing());
	}
}
