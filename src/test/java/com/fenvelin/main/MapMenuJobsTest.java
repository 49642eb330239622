/*
 * Exercises the map screen's side menus against StandInServer, which is started once for the
 * class. Covered are place searches with their lists and pins, flags added several ways then
 * hidden, shown and deleted, incidents stored then uploaded, directions, help, weather, moving the
 * storage, a shared photo and map networks. Before each test the process state is renewed, the
 * previous flag database is closed and emptied, the storage folder and its free space are set, the
 * static screen flags in S are reset, and the user is marked registered; the map is destroyed
 * after each test. Work done off the main thread takes effect only when the main looper runs,
 * hence idle and waitFor after most clicks.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvelin.displayables.FlagLayer;
import com.fenvelin.displayables.MarkerLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.UserIncidents;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapFragment;
import com.fenvelin.libs.maps.layers.BaseOverlay;
import com.fenvelin.libs.maps.markers.GMarker;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.places.GPlace;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.tagpoint.FlagPoint;
import com.fenvelin.libs.tagpoint.FlagsManager;
import com.fenvelin.service.sub.ServiceTestState;
import com.fenvelin.sit.entities.Places;
import com.sity.R;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.sity.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 16, 18-20, 22, 24 and 26-28: the map's side menu, places, flags, incidents, help, storage, a shared photo and networks. */
@RunWith(RobolectricTestRunner.class)
public class MapMenuJobsTest {

	/**
	 * Started once for the whole class, since every test talks to it.
	 */
	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	/**
	 * Set by open. Both the teardown and the network test use it, the latter to pause and resume
	 * the map.
	 */
	private ActivityController<MapScreen> controller;

	@Before
	public void onTheMapWithAnAccount() throws Exception {
		ServiceTestState.newProcess();
		FlagsManager.closeDB(); // the flag file of the previous test's storage
		FlagsManager.removeAllFlags(); // which may be this one: a new user has no flags
		new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName()).mkdirs();
		// Reports 100000 blocks, 50000 of them free and available, for the storage path. The call
		// that follows makes the storage manager read these figures now.
		ShadowStatFs.registerStats(StorageOptions.getCurrentStoragePath(), 100000, 50000, 50000);
		StorageManager.getFreeStorageSpace();
		// The map is the current menu, not full screen, with no flag data source and an empty
		// places list, whatever the earlier test left in these statics.
		S.setCurrentMenu("Carte", false);
		S.isFullscreen = false;
		S.mustBeFullScreen = false;
		S.dataSourceFlagType = S.DataSourceFlagType.None;
		S.places.clear();
		PreferencesManager.getInstance().putBooleanForPreference("registered", true);
	}

	@After
	public void closeTheScreen() {
		// Only set once a test has opened the map, so tests that never open it skip this.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private MapScreen open() {
		// setup() takes the screen through create, start and resume. The idle then runs what the
		// screen posted while starting.
		controller = Robolectric.buildActivity(MapScreen.class).setup();
		idle();
		return controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main thread until the condition holds (worker threads and timers post to it) */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of 50 ms, about 10 s. The closing assert turns a timeout into a failure
		// instead of letting the test go on.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.call());
	}

	/**
	 * Returns the first overlay of the given class on the map, or null when there is none.
	 */
	private static <T> T layer(MapScreen screen, Class<T> type) {
		for (BaseOverlay o : MapScreenTest.map(screen).getOverlays())
			if (type.isInstance(o))
				return type.cast(o);
		return null;
	}

	private static ListView list(MapScreen screen) {
		return (ListView) screen.findViewById(R.id.listViewMenuItem);
	}

	/** the places list shown once the search of that place menu is over */
	private static ListView searchPlaces(final MapScreen screen, String menu) throws Exception {
		screen.findViewById(R.id.menuExtra).performClick();
		MapScreenTest.clickMenuRow(screen, "Places");
		MapScreenTest.clickMenuRow(screen, menu);
		// The list keeps its menu adapter while the search runs, so any other adapter means the
		// results are in.
		waitFor(() -> !(list(screen).getAdapter() instanceof com.fenvelin.adapters.MenuAdapter));
		return list(screen);
	}

	/** the actions offered for the first restaurant listed around the map's centre */
	private static ViewGroup firstRestaurantsActions(MapScreen screen) throws Exception {
		// The search is made around the map centre, so the centre is set first.
		MapScreenTest.map(screen).setCenter(new GLatLng(50.45, 6.10));
		ListView list = searchPlaces(screen, "SityPlacesRestaurants");
		// Passes a row view taken from the adapter rather than null. The click opens a popup
		// window, and its content view holds the action buttons.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** what the row of the extras menu starts */
	private static Intent startedFromTheExtrasMenu(MapScreen screen, String id) {
		screen.findViewById(R.id.menuExtra).performClick();
		MapScreenTest.clickMenuRow(screen, id);
		// These rows start an activity instead of changing the map. The intent is only recorded,
		// so the test can build that screen itself.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** the name asked for a new flag, confirmed */
	private static void nameTheFlag(String name) {
		AlertDialog dialog = latestDialog();
		// The dialog's custom view is the name field; with a null name it is left as the dialog
		// filled it.
		EditText input = (EditText) shadowOf(dialog).getView();
		if (name != null)
			input.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static FlagPoint flagNamed(String name) {
		// Matches flags by exact name and fails the test when none matches.
		for (GeoMarker f : FlagsManager.getFlags())
			if (f.getName().equals(name))
				return (FlagPoint) f;
		throw new AssertionError("no flag " + name);
	}

	@Test
	public void sitRestaurantsAroundTheMapCentreArePinnedAndListed() throws Exception {
		MapScreen screen = open();
		MapScreenTest.map(screen).setCenter(new GLatLng(50.45, 6.10));
		ListView list = searchPlaces(screen, "SityPlacesRestaurants");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Lake Inn", list.getAdapter().getItem(0));
		ArrayList<GeoMarker> pins = layer(screen, MarkerLayer.class).getGeoMarkers();
		assertEquals(1, pins.size());
		// The pin stands at the place's own latitude, 50.4562, not at the map centre.
		assertEquals(50.4562, pins.get(0).getLatitude(), 1e-6);
	}

	@Test
	public void wikipediaArticlesComeFromGeoNames() throws Exception {
		MapScreen screen = open();
		MapScreenTest.map(screen).setCenter(new GLatLng(50.45, 6.10));
		ListView list = searchPlaces(screen, "WikipediaList");
		// within GeoNames' 10 km, nearest first: the inn (1 km), the hotel and the festival (5-6 km)
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Lake Inn", list.getAdapter().getItem(0));
		// S.places holds the found places in list order, so the first entry carries the first
		// row's article link.
		assertEquals("https://en.wikipedia.org/wiki/Lake_Inn", S.places.get(0).getURL());
		// One pin per listed place.
		assertEquals(list.getAdapter().getCount(), layer(screen, MarkerLayer.class).getGeoMarkers().size());
	}

	@Test
	public void theLinkUnderTheListSearchesGooglePlacesInstead() throws Exception {
		final MapScreen screen = open();
		MapScreenTest.map(screen).setCenter(new GLatLng(50.45, 6.10));
		searchPlaces(screen, "SityPlacesRestaurants");
		final View link = screen.findViewById(R.id.llRedirectPlaces);
		assertEquals(View.VISIBLE, link.getVisibility());
		screen.findViewById(R.id.tvPlacesRedirectLink).performClick();
		// Waits until the link is hidden and S.places has been filled again by the second search.
		waitFor(() -> link.getVisibility() == View.GONE && !S.places.isEmpty());
		GPlace inn = (GPlace) S.places.get(0);
		assertEquals("Lake Inn", inn.getName());
		assertTrue(inn.getContactInfo().contains("+3280000001")); // from the place's details
	}

	@Test
	public void aListedPlaceBecomesAFlag() throws Exception {
		MapScreen screen = open();
		ViewGroup actions = firstRestaurantsActions(screen);
		actions.getChildAt(3).performClick(); // detail, route, centre, flag
		idle();
		FlagPoint flag = flagNamed("Lake Inn");
		// The flag keeps the listed place's reference in url and takes the place's own longitude.
		assertEquals("SIT_101", flag.url);
		assertEquals(6.1105, flag.lng, 1e-6);
		assertEquals(1, layer(screen, FlagLayer.class).getMarkers().size());
		// Adding the flag leaves the map as the current menu.
		assertEquals("Carte", S.getCurrentMenu());
	}

	@Test
	public void aListedPlaceShowsItsDetailPage() throws Exception {
		MapScreen screen = open();
		ViewGroup actions = firstRestaurantsActions(screen);
		actions.getChildAt(0).performClick(); // detail
		// The detail action ends the map with result 114. The page screen, built on its own, must
		// show the place's fields, and no DYNAMIC_ marker may be left in the HTML.
		assertEquals(114, shadowOf(screen).getResultCode());
		WebScreen page = Robolectric.buildActivity(WebScreen.class).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<h1>Lake Inn</h1>"));
		assertTrue(html.contains("Ardennes cooking by the lake"));
		assertTrue(html.contains("<p>Restaurants</p>"));
		assertFalse(html.contains("DYNAMIC_"));
	}

	@Test
	public void aPlaceTextWithADollarSignShowsOnItsPage() throws Exception {
		MapScreen screen = open();
		ViewGroup actions = firstRestaurantsActions(screen);
		((Places) S.places.get(0)).setPlaceDescEn("Menus from 25 $");
		actions.getChildAt(0).performClick(); // detail
		WebScreen page = Robolectric.buildActivity(WebScreen.class).setup().get();
		WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Menus from 25 $"));
	}

	@Test
	public void flagsByCoordinatesInDegreesMinutesSecondsOrDecimalAndAWrongEntryRefused() throws Exception {
		MapScreen screen = open();
		screen.findViewById(R.id.btnTopRight2).performClick();
		MapScreenTest.clickMenuRow(screen, "NewFlagCoordinates");
		AlertDialog coordinates = latestDialog();
		((EditText) coordinates.findViewById(R.id.latitude_decimal)).setText("95");
		((EditText) coordinates.findViewById(R.id.longitude_decimal)).setText("6");
		coordinates.findViewById(R.id.bOKAddFlagByCoordinate).performClick();
		assertEquals(screen.getString(R.string.error_no_valid_coordinate), shadowOf(latestDialog()).getMessage().toString());
		assertTrue(coordinates.isShowing());
		assertTrue(FlagsManager.getFlags().isEmpty());

		((EditText) coordinates.findViewById(R.id.latitude_decimal)).setText("");
		((EditText) coordinates.findViewById(R.id.longitude_decimal)).setText("");
		// 50° 30' 36" gives 50 + 30/60 + 36/3600 = 50.51. 6° 7' 12" gives 6 + 7/60 + 12/3600 =
		// 6.12, which the W choice turns into -6.12.
		for (Object[] field : new Object[][] { { R.id.latitude_deg, "50" }, { R.id.latitude_min, "30" }, { R.id.latitude_sec, "36" },
				{ R.id.longitude_deg, "6" }, { R.id.longitude_min, "7" }, { R.id.longitude_sec, "12" } })
			((EditText) coordinates.findViewById((Integer) field[0])).setText((String) field[1]);
		((Spinner) coordinates.findViewById(R.id.sp_longitude_sign)).setSelection(1); // W
		coordinates.findViewById(R.id.bOKAddFlagByCoordinate).performClick();
		assertFalse(coordinates.isShowing());
		nameTheFlag("Cairn");
		FlagPoint cairn = flagNamed("Cairn");
		assertEquals(50.51, cairn.lat, 1e-9);
		assertEquals(-6.12, cairn.lng, 1e-9);

		screen.findViewById(R.id.btnTopRight2).performClick();
		MapScreenTest.clickMenuRow(screen, "NewFlagCoordinates");
		coordinates = latestDialog();
		((EditText) coordinates.findViewById(R.id.latitude_decimal)).setText("45.9237");
		((EditText) coordinates.findViewById(R.id.longitude_decimal)).setText("6.8694");
		// Decimal entry alone: the typed values become the flag's coordinates as they are.
		coordinates.findViewById(R.id.bOKAddFlagByCoordinate).performClick();
		nameTheFlag("Camp");
		assertEquals(45.9237, flagNamed("Camp").lat, 1e-9);
		// Both flags made in this test are drawn on the flag layer.
		assertEquals(2, layer(screen, FlagLayer.class).getMarkers().size());
	}

	@Test
	public void flagsAtTheMapCentreAndAtTheGpsFixAreHiddenShownAndDeleted() throws Exception {
		MapScreen screen = open();
		// A centre flag takes the map centre's position, here 50.45.
		MapScreenTest.map(screen).setCenter(new GLatLng(50.45, 6.05));
		screen.findViewById(R.id.btnTopRight2).performClick();
		MapScreenTest.clickMenuRow(screen, "NewFlagCenterMap");
		nameTheFlag("Centre");
		assertEquals(50.45, flagNamed("Centre").lat, 1e-6);

		ServiceTestState.enableGpsProvider();
		// The GPS provider is enabled and the location manager started before the reading arrives.
		// The naming dialog can come later than the click, so the test waits until the latest
		// dialog holds an EditText.
		FenvelinLocationManager.getInstance().startifneeded();
		ServiceTestState.fix(45.9, 6.8, 1000, 5);
		screen.findViewById(R.id.btnTopRight2).performClick();
		MapScreenTest.clickMenuRow(screen, "NewFlagGPS");
		waitFor(() -> latestDialog().isShowing() && shadowOf(latestDialog()).getView() instanceof EditText);
		nameTheFlag("Summit");
		assertEquals(6.8, flagNamed("Summit").lng, 1e-9);

		FlagLayer flags = layer(screen, FlagLayer.class);
		assertEquals(2, FlagsManager.getFlags().size());
		// one marker per flag (the first flag, drawn while the layer is made, may stand twice on its spot)
		Set<String> titles = new HashSet<String>();
		for (GVectorObject m : flags.getMarkers())
			titles.add(((GMarker) m).getTitle());
		assertEquals(new HashSet<String>(Arrays.asList("Centre", "Summit")), titles);
		screen.findViewById(R.id.btnTopRight2).performClick();
		MapScreenTest.clickMenuRow(screen, "HideFlags");
		idle();
		// Hiding and showing change each marker's visibility without removing it from the layer.
		for (GVectorObject m : flags.getMarkers())
			assertFalse(m.isVisible());
		screen.findViewById(R.id.btnTopRight2).performClick();
		MapScreenTest.clickMenuRow(screen, "ShowFlags");
		idle();
		for (GVectorObject m : flags.getMarkers())
			assertTrue(m.isVisible());

		screen.findViewById(R.id.btnTopRight2).performClick();
		MapScreenTest.clickMenuRow(screen, "DeleteFlags");
		// Confirming the dialog deletes the flags. The layer may empty later, so the wait covers
		// both the list and the markers.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> FlagsManager.getFlags().isEmpty() && flags.getMarkers().isEmpty());
		assertEquals("Carte", S.getCurrentMenu());
	}

	/**
	 * Opens the app's issues.db read-only and counts the rows of its Issues table. Each call opens
	 * and closes the database itself.
	 */
	private static int storedIncidents() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath("issues.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM Issues", null);
			c.moveToNext();
			int n = c.getInt(0);
			c.close();
			return n;
		} finally {
			db.close();
		}
	}

	@Test
	public void anIncidentOnTheOpenTrailIsStoredThenUploaded() throws Exception {
		// Clears the static db and dbhelper fields of UserIncidents through reflection, so that
		// the class opens the database of this test's application and not the handle kept from an
		// earlier one.
		for (String name : new String[] { "db", "dbhelper" }) { // the database of the previous test's application
			Field f = UserIncidents.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// The paused executor holds AsyncTask work until runAll. The test therefore decides when
		// the categories are stored and, later, when the upload runs.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		UserIncidents.storeCategories(); // as the start does
		background.runAll();
		idle();

		MapScreenTest.handGpxFile();
		MapScreen screen = open();
		screen.findViewById(R.id.menuRando).performClick();
		MapScreenTest.clickMenuRow(screen, "SityGuideIncident");
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReportIncidentScreen.class.getName(), started.getComponent().getClassName());
		ReportIncidentScreen report = Robolectric.buildActivity(ReportIncidentScreen.class, started).setup().get();
		Spinner category = (Spinner) report.findViewById(R.id.spCategory);
		assertEquals(2, category.getAdapter().getCount()); // waymarking, obstacle
		((EditText) report.findViewById(R.id.etIncidentName)).setText("Fallen tree");
		((EditText) report.findViewById(R.id.etIncidentDescription)).setText("Across the path after the bridge");
		report.findViewById(R.id.btnSendIncident).performClick();
		// Sending finishes the screen and first stores the incident in the local table. The row
		// only goes once the held upload runs.
		assertTrue(report.isFinishing());
		assertEquals(1, storedIncidents());

		background.runAll(); // the upload: the stand-in accepts only a known category and a name
		idle();
		assertEquals(0, storedIncidents());
	}

	@Test
	public void directionsGoToTheTrailStart() throws Exception {
		MapScreenTest.handGpxFile();
		MapScreen screen = open();
		screen.findViewById(R.id.menuRando).performClick();
		MapScreenTest.clickMenuRow(screen, "DirectionsToSityGuide");
		Intent maps = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The destination is the trail's start point, 50.5, 6.0.
		assertEquals("https://maps.google.com/maps?daddr=50.5,6.0", maps.getDataString());
	}

	/** A photo taken from the menu, drawn as the start command draws (native graphics), is shrunk and shared */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoTakenFromTheMenuIsSharedResized() throws Exception {
		MapScreen screen = open();
		Intent started = startedFromTheExtrasMenu(screen, "TakePhoto");
		TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class, started).setup().get();
		// the camera writes a 2048 x 1536 photo where it is asked to
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		String photo = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Answering the capture request with RESULT_OK makes the screen shrink the file and offer
		// the share choices.
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

		shadowOf(latestDialog()).clickOnItem(1); // share by: e-mail, more options
		Intent share = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(photo, ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The file is rewritten in place, from 2048 to 1024 pixels wide, and the shared URI points
		// at that same path.
		assertEquals(1024, BitmapFactory.decodeFile(photo).getWidth());
	}

	/** The MapNetwork item: this build's networks, their database fetched at the first visit; an enabled one is drawn over its area. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anEnabledMapNetworkIsDrawnOverItsArea() throws Exception {
		MapScreen screen = open();
		ActivityController<MapNetworkScreen> networks = Robolectric.buildActivity(MapNetworkScreen.class, startedFromTheExtrasMenu(screen, "MapNetwork")).setup();
		ListView list = (ListView) ((ViewGroup) networks.get().findViewById(android.R.id.content)).getChildAt(0);
		// Two networks are listed.
		assertEquals(2, list.getCount());
		File layers = new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName() + "/moredata/networklayer");
		// The network database is fetched in the background. The test waits for __version.txt,
		// then requires a non-empty sqlite file.
		waitFor(() -> new File(layers, "__version.txt").exists());
		assertTrue(new File(layers, "network_layer_sitytour.sqlite").length() > 0);
		// Enabling row 1, then closing the networks screen and pausing and resuming the map, makes
		// the map pick up the choice as it would when coming back to it.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1); // the slow ways
		networks.pause().stop().destroy();
		controller.pause().resume();

		// on the RAVeL line between Malmedy and Waimes, drawn in blue by the network layer
		GMap map = MapScreenTest.map(screen);
		// Zooms to level 13 on the point, then converts the point to pixels on the map view.
		map.goTo(new GLatLng(50.416, 6.091), 13);
		View view = ((GMapFragment) screen.getFragmentManager().findFragmentById(R.id.map)).getView();
		android.graphics.Point p = map.getProjection().toScreenLocation(new GLatLng(50.416, 6.091));
		Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		// Redraws the map view into a bitmap every round, because the drawing can change while
		// layers load. It looks for a clearly blue pixel, with blue exceeding red by more than 60,
		// anywhere from 3 pixels above to 3 pixels below the point, so a line not centred exactly
		// on it still counts.
		waitFor(() -> {
			view.draw(new Canvas(shown));
			for (int dy = -3; dy <= 3; dy++) {
				int c = shown.getPixel(p.x, p.y + dy);
				if (Color.blue(c) > Color.red(c) + 60)
					return true;
			}
			return false;
		});
	}

	@Test
	public void helpOpensTheManualPage() throws Exception {
		MapScreen screen = open();
		screen.findViewById(R.id.menuHelp).performClick();
		shadowOf(latestDialog()).clickOnItem(1); // quick guide, manual
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(TabbedBrowserScreen.class.getName(), help.getComponent().getClassName());
		TabbedBrowserScreen browser = Robolectric.buildActivity(TabbedBrowserScreen.class, help).setup().get();
		String url = shadowOf((WebView) browser.findViewById(R.id.wvBrowser)).getLastLoadedUrl();
		// The manual page comes from the app's assets. Opening that same asset path makes a page
		// that does not exist fail the test.
		assertEquals("file:///android_asset/html/quatador_en/index.html", url);
		assertNotNull(RuntimeEnvironment.getApplication().getAssets().open(url.substring("file:///android_asset/".length())));
	}

	/**
	 * Depth-first search of a view tree for a TextView showing exactly the given text.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * The guide, when shown, is the last child added to the content view. Any other last child
	 * means no guide.
	 */
	private static ShowcaseView guide(MapScreen screen) {
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		View last = content.getChildAt(content.getChildCount() - 1);
		return last instanceof ShowcaseView ? (ShowcaseView) last : null;
	}

	@Test
	public void helpShowsTheQuickGuideAgain() throws Exception {
		// The stored mode keeps the guide from opening with the map, so only the help menu can
		// bring it back. After Next, the mode must read 1.
		PreferencesManager.getInstance().putIntForPreference("quickGuideMode", -1); // skipped once
		MapScreen screen = open();
		assertNull(guide(screen));
		screen.findViewById(R.id.menuHelp).performClick();
		shadowOf(latestDialog()).clickOnItem(0); // quick guide, manual
		idle();
		assertTrue(shows(guide(screen), "The menus"));
		// The first button found in the guide's tree is its Next button.
		findButton(guide(screen)).performClick(); // next
		assertTrue(shows(guide(screen), "Your position"));
		assertEquals(1, PreferencesManager.getInstance().getIntForPreference("quickGuideMode", 0));
	}

	@Test
	public void weatherOpensAtTheMapCentre() throws Exception {
		MapScreen screen = open();
		MapScreenTest.map(screen).setCenter(new GLatLng(45.9, 6.8));
		Intent page = startedFromTheExtrasMenu(screen, "Weather");
		assertEquals(TabbedBrowserScreen.class.getName(), page.getComponent().getClassName());
		// The weather page opens in TabbedBrowserScreen. Its "url" query parameter must carry the
		// map centre's latitude.
		assertTrue(page.getData().getQueryParameter("url").startsWith("https://weather.example?lat=45.9"));
	}

	@Test
	public void theStorageMovesToAChosenWritableFolder() throws Exception {
		// A folder on external storage, so the chooser has something to list.
		File elsewhere = new File(Environment.getExternalStorageDirectory(), "Elsewhere");
		elsewhere.mkdirs();
		MapScreen screen = open();
		screen.findViewById(R.id.menuParam).performClick();
		MapScreenTest.clickMenuRow(screen, "StorageLocation");
		AlertDialog devices = latestDialog();
		// The last entry of the device list opens the folder chooser.
		shadowOf(devices).clickOnItem(devices.getListView().getCount() - 1); // another folder
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView folders = findList(chooser.getWindow().getDecorView());
		// Clicks the row named Elsewhere. The first button found then confirms that folder, and
		// the neutral button dismisses the warning that follows.
		for (int i = 0; i < folders.getCount(); i++)
			if (folders.getItemAtPosition(i).equals("Elsewhere"))
				folders.performItemClick(null, i, i);
		findButton(chooser.getWindow().getDecorView()).performClick(); // this folder
		latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // the warning
		idle();
		assertEquals(elsewhere.getPath(), StorageOptions.getCurrentStoragePath());
		// Moving the storage ends the map with RESULT_OK and finishes it.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	/**
	 * Depth-first search for the first ListView in a view tree, or null when there is none.
	 */
	private static ListView findList(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	/**
	 * Depth-first search for the first Button in a view tree, or null when there is none.
	 */
	private static android.widget.Button findButton(View v) {
		if (v instanceof android.widget.Button)
			return (android.widget.Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				android.widget.Button b = findButton(((ViewGroup) v).getChildAt(i));
				if (b != null)
					return b;
			}
		return null;
	}
}
