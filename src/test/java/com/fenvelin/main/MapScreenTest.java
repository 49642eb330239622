/*
 * Drives the map activity under Robolectric. Each test resets process-wide state, opens the screen
 * through a full lifecycle with the main looper idled, clicks its buttons or menu rows, and then
 * checks the map camera, view visibility, stored preferences, started activities, dialogs and the
 * activity result. The setup method has to run before open(), because the screen reads the current
 * menu, the fullscreen flags and the storage state while it starts. closeTheScreen tears down the
 * shared controller afterwards. GPS tests start the service through ServiceTestState and stop its
 * timers in finally blocks. handGpxFile feeds a track through the file_to_open preference, and
 * clickMenuRow picks menu rows by their MenuItemList id.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.globals.S;
import com.fenvelin.libs.Menu.MenuItemList;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.RoadBookManager;
import com.fenvelin.libs.showcase.ShowCaser;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 5-7 and 10-15: the map screen as code 100 opens it, on the map or on the menu S.getCurrentMenu() gives. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	@Before
	public void onTheMap() throws Exception {
		// Resets the process-wide state ServiceTestState keeps, and comes first so that the
		// settings below are made on top of that reset rather than before it.
		ServiceTestState.newProcess();
		// Creates the app's storage folder under the current storage path, so the screen opens
		// with that folder already in place.
		new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName()).mkdirs();
		// ShadowStatFs uses 4096-byte blocks, so 50000 available blocks give 50000 × 4096 =
		// 204,800,000 bytes.
		ShadowStatFs.registerStats(StorageOptions.getCurrentStoragePath(), 100000, 50000, 50000); // 195 MB free
		// Queried right after registerStats so that the figure it reports comes from the stats
		// just registered.
		StorageManager.getFreeStorageSpace();
		// Makes the screen open on the map itself; with another menu name, as in
		// opensOnTheMenuThatSGivesAndARowClosesWithItsCode, the menu panel shows instead.
		S.setCurrentMenu("Carte", false);
		// Both fullscreen flags are static and outlive earlier tests, so they are cleared here or
		// the bars could start hidden.
		S.isFullscreen = false;
		S.mustBeFullScreen = false;
	}

	private static ActivityController<MapScreen> controller;

	/**
	 * setup() runs create, start, post-create, resume and visible; idling the main looper
	 * afterwards runs the messages posted during that startup before the test inspects the screen.
	 */
	static MapScreen open() {
		controller = Robolectric.buildActivity(MapScreen.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** stops the screen's timers, which would tick into the next test */
	@After
	public void closeTheScreen() {
		// Guarded because a test can throw before it reaches open(), for instance while writing
		// its GPX file.
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	static GMap map(MapScreen screen) {
		// Finds the map fragment by its layout id and returns the map object that the assertions
		// read camera values from.
		return ((GMapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getFenvelinMap();
	}

	@Test
	public void showsTheMapWithItsButtonsAndTabs() {
		MapScreen screen = open();
		// menuInterface is the menu panel, and GONE confirms that the setup's menu "Carte" opened
		// on the map.
		assertEquals(View.GONE, screen.findViewById(R.id.menuInterface).getVisibility());
		for (int id : new int[] { R.id.zoomBtn, R.id.layoutTopLeft, R.id.layoutTopRight, R.id.layout3D, R.id.menuTop, R.id.bottomBar })
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		assertTrue(map(screen).isReady());
	}

	@Test
	public void zoomButtonsChangeTheCamera() {
		MapScreen screen = open();
		GMap map = map(screen);
		// Rounded because the starting zoom may be fractional while the assertions expect a click
		// to land on a whole level: a start of 12.4 gives 12, so plus should reach 13 and two
		// minus clicks 11.
		double zoom = Math.round(map.getZoom());
		screen.findViewById(R.id.btnplus).performClick();
		assertEquals(zoom + 1, map.getZoom(), 0.01);
		screen.findViewById(R.id.btnmoins).performClick();
		screen.findViewById(R.id.btnmoins).performClick();
		assertEquals(zoom - 1, map.getZoom(), 0.01);
	}

	@Test
	public void threeDButtonTiltsTheMap() {
		MapScreen screen = open();
		// The same button toggles: the first click tilts the map to 60 degrees and the second
		// returns it to flat.
		screen.findViewById(R.id.btn3D).performClick();
		assertEquals(60, map(screen).getTilt(), 0.01);
		screen.findViewById(R.id.btn3D).performClick();
		assertEquals(0, map(screen).getTilt(), 0.01);
	}

	@Test
	public void fullScreenButtonHidesTheBarsThenShowsThem() {
		MapScreen screen = open();
		screen.findViewById(R.id.btnTopRight).performClick();
		// idleFor advances the looper clock by two seconds, so delayed posts that hide or show the
		// bars finish before visibility is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, screen.findViewById(R.id.menuTop).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.bottomBar).getVisibility());
		// The static flag cleared in the setup is set by the screen itself.
		assertTrue(S.isFullscreen);
		screen.findViewById(R.id.btnTopRight).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.menuTop).getVisibility());
		assertFalse(S.isFullscreen);
	}

	@Test
	public void mapTypeButtonOpensTheChoiceAndAppliesTheChosenType() {
		// Stored before opening so the screen builds its attribution from this style; the
		// attribution text and the checked row 0 below both follow from it.
		PreferencesManager.getInstance().putIntForPreference("mapstyle", 1201);
		MapScreen screen = open();
		TextView attribution = (TextView) screen.findViewById(R.id.cgu_link);
		assertEquals("OpenStreetMap contributors", attribution.getText().toString());
		screen.findViewById(R.id.menuMaptiles).performClick();
		// The button starts the chooser for a result; its request code is checked so the result
		// fed back below is routed the same way.
		ShadowActivity.IntentForResult choice = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MapTypeScreen.class.getName(), choice.intent.getComponent().getClassName());
		assertEquals(2000, choice.requestCode);
		// The chooser is built from the exact intent the map screen sent, so any extras it carries
		// reach it.
		MapTypeScreen types = Robolectric.buildActivity(MapTypeScreen.class, choice.intent).setup().get();
		ListView list = (ListView) shadowOf(types).getContentView();
		shadowOf(list).populateItems();
		// Row 0 is checked because it matches the stored style.
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.chkItem)).isChecked());
		shadowOf(list).performItemClick(2); // OpenStreetMap
		assertEquals(Activity.RESULT_OK, shadowOf(types).getResultCode());
		// Picking the row writes the new style to preferences itself, before the map screen is
		// told of it.
		assertEquals(1204, PreferencesManager.getInstance().getIntForPreference("mapstyle", 0));
		shadowOf(screen).receiveResult(choice.intent, Activity.RESULT_OK, null);
		assertEquals("\u00a9 OpenStreetMap contributors", attribution.getText().toString());
	}

	@Test
	public void compassButtonCyclesTheOrientationModesWhileFollowing() {
		PreferencesManager.getInstance().putBooleanForPreference("gpsFollowingEnabled", true);
		// Following is on so the compass button cycles modes: from 1000, three clicks store 1001,
		// then 1002, then 1000 again.
		PreferencesManager.getInstance().putIntForPreference("compassMode", 1000);
		MapScreen screen = open();
		View compass = screen.findViewById(R.id.btnTopLeft2);
		for (int mode : new int[] { 1001, 1002, 1000 }) {
			compass.performClick();
			assertEquals(mode, PreferencesManager.getInstance().getIntForPreference("compassMode", 0));
		}
	}

	/** a GPX file (a refuge, then a 2 km track north) handed to the app, as the start does */
	static void handGpxFile() throws Exception {
		File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Tour.gpx");
		FileWriter w = new FileWriter(gpx);
		// The track spans latitude 50.5 to 50.52 at longitude 6.0, so framing it centres the map
		// near 50.51, 6.0; the waypoint is poi 0, which tappedPoiNotificationShowsThePoiOfTheTrail
		// expects to see.
		w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<wpt lat=\"50.51\" lon=\"6.0\"><name>Refuge</name><desc>Open in summer</desc></wpt><trk><trkseg>"
				+ "<trkpt lat=\"50.5\" lon=\"6.0\"/><trkpt lat=\"50.51\" lon=\"6.0\"/><trkpt lat=\"50.52\" lon=\"6.0\"/></trkseg></trk></gpx>");
		w.close();
		// The screen reads this preference when it opens, so this call must come before open().
		PreferencesManager.getInstance().putStringForPreference("file_to_open", gpx.getPath());
	}

	/** the row of that id in the shown menu list, clicked */
	static void clickMenuRow(MapScreen screen, String id) {
		ListView list = (ListView) screen.findViewById(R.id.listViewMenuItem);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter, because the list under test may have
			// laid out no children; the row's tag carries the MenuItemList whose id is compared.
			View row = list.getAdapter().getView(i, null, list);
			if (id.equals(((MenuItemList) row.getTag()).id)) {
				// Clicking through the ListView with the adapter position calls the screen's item
				// click listener just as a tap would.
				list.performItemClick(row, i, i);
				return;
			}
		}
		// Reached only when no row matches, so a renamed or hidden row fails the test and names
		// its id.
		throw new AssertionError(id + " not listed");
	}

	@Test
	public void opensOnTheMenuThatSGivesAndARowClosesWithItsCode() {
		S.setCurrentMenu("Settings", false);
		MapScreen screen = open();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.menuInterface).getVisibility());
		assertEquals("Settings", ((TextView) screen.findViewById(R.id.menuHeader)).getText().toString());
		clickMenuRow(screen, "SettingsWeight");
		// The row closes the screen with result code 111 rather than RESULT_OK, and the screen
		// finishes at once.
		assertEquals(111, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aGpxFileHandedToTheAppIsImportedFramedAndClosedFromTheMenu() throws Exception {
		handGpxFile();
		MapScreen screen = open();
		// The import leaves selectedTrack below zero; closing the guide further down sets it back
		// to 0.
		assertTrue(PreferencesManager.getInstance().getIntForPreference("selectedTrack", 0) < 0);
		GLatLng centre = map(screen).getCenter();
		assertEquals(50.51, centre.getLatitude(), 0.01);
		assertEquals(6.0, centre.getLongitude(), 0.01);

		// menuRando shows the menu list holding the CloseSityGuide row; closing it returns the
		// current menu to "Carte".
		screen.findViewById(R.id.menuRando).performClick();
		clickMenuRow(screen, "CloseSityGuide");
		assertEquals(0, PreferencesManager.getInstance().getIntForPreference("selectedTrack", 0));
		assertEquals("Carte", S.getCurrentMenu());
	}

	@Test
	public void followingCentresTheMapOnTheGpsFix() throws Exception {
		ServiceTestState.enableGpsProvider();
		// The service is started before the screen opens, and its timers are stopped in finally
		// even when an assertion fails, so they cannot tick into later tests.
		QuataDorService service = ServiceTestState.startService();
		try {
			MapScreen screen = open();
			screen.findViewById(R.id.btnTopLeft).performClick();
			assertTrue(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled"));
			ServiceTestState.fix(45.9, 6.8, 1000, 5);
			Thread.sleep(1500); // a tick of the follow timer
			// Runs on the main thread the camera move that the follow timer posted while the test
			// slept.
			shadowOf(Looper.getMainLooper()).idle();
			GLatLng centre = map(screen).getCenter();
			assertEquals(45.9, centre.getLatitude(), 0.0001);
			assertEquals(6.8, centre.getLongitude(), 0.0001);
			screen.findViewById(R.id.btnTopLeft).performClick();
			assertFalse(PreferencesManager.getInstance().getBooleanForPreference("gpsFollowingEnabled"));
		} finally {
			ServiceTestState.stopTimers(service);
		}
	}

	/** A trail north-north-east then east-south-east, walked from a fix a few metres outside its box */
	@Test
	public void walkingATrailTurnsTheRoadBookArrowToTheTrailAhead() throws Exception {
		File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Legs.gpx");
		FileWriter w = new FileWriter(gpx);
		w.write("<?xml version=\"1.0\"?><gpx version=\"1.1\"><trk><trkseg><trkpt lat=\"50.5\" lon=\"6.0\"/>"
				+ "<trkpt lat=\"50.504\" lon=\"6.0006\"/><trkpt lat=\"50.5034\" lon=\"6.0046\"/></trkseg></trk></gpx>");
		w.close();
		PreferencesManager.getInstance().putStringForPreference("file_to_open", gpx.getPath());
		ServiceTestState.enableGpsProvider();
		QuataDorService service = ServiceTestState.startService();
		try {
			// Turns following on, so each fix below updates the road-book angle.
			open().findViewById(R.id.btnTopLeft).performClick();
			ServiceTestState.fix(50.49997, 5.99996, 100, 5); // at the start, 3 m south-west of it
			// Read straight after the fix with no looper idle, so the test relies on the fix
			// delivery itself computing the angle.
			assertEquals(8.5, RoadBookManager.getInstance().getOldCalculatedAngle(), 1);
			Thread.sleep(2100); // the projection runs at most every 2 s
			// This fix lies beside the second leg, so the arrow now points east-south-east, 98.5
			// degrees within one degree.
			ServiceTestState.fix(50.5036, 6.0035, 100, 5);
			assertEquals(98.5, RoadBookManager.getInstance().getOldCalculatedAngle(), 1);
		} finally {
			ServiceTestState.stopTimers(service);
		}
	}

	/** the phone's geocoder, a platform service: it knows one place */
	@Implements(Geocoder.class)
	public static class OnePlaceGeocoder {
		/**
		 * Only this bounded-area overload is replaced; a lookup by name alone would still reach
		 * Robolectric's default geocoder.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double south, double west, double north, double east) {
			List<Address> found = new ArrayList<Address>();
			// Matching ignores case; any other name yields an empty list rather than null.
			if (name.equalsIgnoreCase("Botrange")) {
				// The feature name and locality make up the result row "Signal de Botrange -
				// Waimes".
				Address a = new Address(Locale.ENGLISH);
				a.setFeatureName("Signal de Botrange");
				a.setLocality("Waimes");
				a.setLatitude(50.5013);
				a.setLongitude(6.0929);
				found.add(a);
			}
			return found;
		}
	}

	@Test
	@Config(shadows = OnePlaceGeocoder.class)
	public void theSearchBoxFindsAPlaceAndMovesTheCamera() {
		MapScreen screen = open();
		screen.findViewById(R.id.menuSearch).performClick();
		// The search button opens a plain dialog, which getLatestDialog returns.
		Dialog box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.textSearch)).setText("Botrange");
		box.findViewById(R.id.btnSearch).performClick();
		AlertDialog results = ShadowAlertDialog.getLatestAlertDialog();
		// The results list shows one row per address, formatted as feature name, dash, locality.
		assertEquals("Signal de Botrange - Waimes", results.getListView().getAdapter().getItem(0));
		shadowOf(results).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		GLatLng centre = map(screen).getCenter();
		assertEquals(50.5013, centre.getLatitude(), 0.0001);
		assertEquals(6.0929, centre.getLongitude(), 0.0001);
		// Choosing a place closes the search box as well as moving the camera.
		assertFalse(box.isShowing());
	}

	@Test
	public void onlineOfflineButtonGoesOffline() throws Exception {
		PreferencesManager.getInstance().putBooleanForPreference("online", true);
		MapScreen screen = open();
		screen.findViewById(R.id.menuOnlineOffline).performClick();
		Thread.sleep(500); // the switch runs on a timer thread
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferencesManager.getInstance().getBooleanForPreference("online", true));
		// Both the stored preference and OnlineManager's live state are checked, so the switch has
		// to update each of them.
		assertFalse(OnlineManager.isOnline());
	}

	/** the area download starts behind the check of the licensed map server, which no subscription opens here */
	@Test
	public void downloadMapsIsRefusedWhileTheLicensedMapServerRefuses() {
		PreferencesManager.getInstance().putBooleanForPreference("online", true);
		MapScreen screen = open();
		screen.findViewById(R.id.menuDownload).performClick();
		// With online set, the download first asks for confirmation, with the mobile-download
		// message.
		AlertDialog mobileData = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.confirmmobiledownload), shadowOf(mobileData).getMessage().toString());
		mobileData.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After confirming, the server check answers with the not-ready alert, and the map screen
		// stays open.
		assertEquals(screen.getString(R.string.alert_geoportail_server_not_ready),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void backOnTheMapAsksThenQuits() {
		// the quick guide, which Back would skip first, was seen already
		PreferencesManager.getInstance().putIntForPreference("quickGuideMode", ShowCaser.QUICKGUIDE_DISABLED);
		MapScreen screen = open();
		// Back is sent through onKeyDown directly, so the quit dialog is expected rather than the
		// activity finishing at once.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the quit finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tappedPoiNotificationShowsThePoiOfTheTrail() throws Exception {
		handGpxFile();
		// The notification action and poi id are read when the screen opens; poi 0 is the handed
		// GPX's only waypoint, titled Refuge.
		PreferencesManager.getInstance().putStringForPreference("notif-action", "showPOI");
		PreferencesManager.getInstance().putIntForPreference("poi-id", 0);
		open();
		boolean shown = false;
		// Scans every shown dialog rather than only the latest, so the POI dialog is found
		// wherever it sits in the order.
		for (Dialog d : ShadowDialog.getShownDialogs())
			shown |= d.isShowing() && "Refuge".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		assertTrue(shown);
	}

	@Test
	public void tappedRecordNotificationOpensTheCounter() {
		PreferencesManager.getInstance().putStringForPreference("notif-action", "showRecord");
		MapScreen screen = open();
		Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertNotNull(started);
		assertEquals(ChronoInfoScreen.class.getName(), started.getComponent().getClassName());
		// Opening the counter consumes the action, leaving the preference empty.
		assertEquals("", PreferencesManager.getInstance().getStringForPreference("notif-action", ""));
	}
}
