package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.displayables.TrailLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.TrailsManagerTest;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.libs.maps.markers.GLine;
import com.fenvelin.libs.maps.markers.GVectorObject;
import com.fenvelin.libs.util.CompileInfo;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.Track;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.RecorderSubservice;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;
import com.sity.standin.StandInServer;
import com.sity.start.ScreenPlayer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 54, 55, 57 and the about part of 26: the settings screens, opened as the map menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/**
	 * Made anew in start and closed in stop, so no screen or timer carries over from one test to
	 * the next; every helper that waits for a screen goes through it.
	 */
	private ScreenPlayer player;

	@Before
	public void start() throws Exception {
		ServiceTestState.newProcess();
		StandInServer.start();
		player = new ScreenPlayer(new File("target/test-screens"));
	}

	/**
	 * Set only by the test that records a track; in every other test it stays null and is passed
	 * to stopTimers unchanged.
	 */
	private QuataDorService service;

	@After
	public void stop() {
		// Timers are stopped before the player closes, which is the order the existing note needs.
		ServiceTestState.stopTimers(service);
		// the screens' timers would tick into the next test
		player.close();
	}

	/** the home menu after a first start, then its "Map" entry (a GPX file handed over opens the map at once) */
	private MapScreen toTheMap() throws Exception {
		// Starts from the launcher entry exactly as a fresh start does, so the splash and its
		// checks run before any menu appears.
		player.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Dispatcher.class));
		// Each settle call is given a 30000 limit; the loop below allows up to 20 more waits while
		// the splash is still on top.
		Activity menu = player.settle(30000);
		// the splash may wait longer than the player's quiet time on the stand-in's answers
		for (int i = 0; i < 20 && menu instanceof SplashScreen; i++)
			menu = player.settle(30000);
		// When a GPX file was handed over, the map is already on top and no menu click is needed.
		if (menu instanceof MapScreen)
			return (MapScreen) menu;
		// Entries are matched by their label against the map string, not by position; the loop
		// continues after a match, so a second entry with the same label would be clicked as well.
		GridView grid = (GridView) menu.findViewById(R.id.Menu);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (menu.getString(R.string.map).equals(grid.getAdapter().getItem(i)))
				grid.performItemClick(null, i, i);
		// If no entry matched, the screen on top is not a MapScreen and this cast throws, which
		// fails the test.
		return (MapScreen) player.settle(30000);
	}

	/** the settings tab of the map, then the row of that id */
	private Activity fromTheSettingsMenu(MapScreen map, String id) throws Exception {
		// The settings tab must be opened first, because clickMenuRow looks for the row by id in
		// the menu that this click shows.
		map.findViewById(R.id.menuParam).performClick();
		MapScreenTest.clickMenuRow(map, id);
		return player.settle(30000);
	}

	private static void back(Activity screen) {
		// Calls the screen's own onKeyDown, so that screen's back handling runs: saving, setting a
		// result and finishing.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Each key is sent as a down event followed by an up event, and keys are sent in the order
	 * given. For example, DEL, DEL, 9, 0 with the cursor after "70" leaves "90".
	 */
	private static void press(EditText field, int... keys) {
		for (int key : keys) {
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	/** the row of that preference clicked, as a finger does */
	private static void clickPreference(PreferenceActivity screen, String key) {
		// Rows are searched by preference key rather than by position. The click passes a freshly
		// built row view, and the main looper is then run so that dialogs and listeners take
		// effect before the helper returns. A key that is not listed raises an AssertionError.
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(key + " not listed");
	}

	@Test
	public void theWeightEnteredIsKeptAndCountsInTheCaloriesOfARecording() throws Exception {
		// The GPS provider is enabled before the map opens, so the recording later in this test
		// can receive fixes.
		ServiceTestState.enableGpsProvider();
		MapScreen map = toTheMap();
		Activity screen = fromTheSettingsMenu(map, "SettingsWeight");
		assertTrue(screen instanceof WeigthScreen);
		EditText field = (EditText) screen.findViewById(R.id.weight_value);
		// The field opens on the default of 70, the same default read back from the "weigth"
		// preference below.
		assertEquals("70", field.getText().toString());

		field.requestFocus();
		// The cursor is placed at the end, so the two DEL presses remove both digits before 9 and
		// 0 are typed.
		field.setSelection(field.length());
		press(field, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_0);
		assertEquals("90", field.getText().toString());
		// The new value is already stored while the screen is still open, before back is pressed.
		assertEquals(90, FenvelinApplication.getPreferences().getInt("weigth", 70));
		back(screen);
		assertTrue(player.settle(30000) instanceof MapScreen);

		// The service starts only after the weight is saved, so the recording uses 90 kg.
		service = ServiceTestState.startService();
		RecorderSubservice recorder = service.getRecorderInterface();
		recorder.startTrackRecording();
		// The two fixes are 0.01 degree of latitude apart, about 1.11 km.
		ServiceTestState.fix(50.000, 4.0, 100, 5);
		ServiceTestState.fix(50.010, 4.0, 100, 5);
		// 90 kg x 1.11 km
		assertEquals("100", RecordMeasureManager.getInstance().getMeasures().get(16).getValue());
		recorder.stopAndClearTrackRecording();
	}

	@Test
	public void theDebugWeightOpensTheDebugScreenWhoseRebuildRestoresThePhoneList() throws Exception {
		// a trail stored on the phone whose list was lost
		File storage = new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName());
		// The trail's GPX file is written and converted, and then only the list file is deleted.
		// This leaves trail files that no list knows about.
		storage.mkdirs();
		FileWriter w = new FileWriter(new File(storage, "1001.xml"));
		w.write("<gpx version=\"1.1\"><metadata><name>Loop</name></metadata>"
				+ "<trk><trkseg><trkpt lat=\"50.5\" lon=\"6.1\"/><trkpt lat=\"50.6\" lon=\"6.2\"/></trkseg></trk></gpx>");
		w.close();
		GPXUtils.ConvertGPXToObject(1001);
		new File(storage, "locallist.o").delete();

		MapScreen map = toTheMap();
		WeigthScreen weight = (WeigthScreen) fromTheSettingsMenu(map, "SettingsWeight");
		EditText field = (EditText) weight.findViewById(R.id.weight_value);
		// The value is set directly and confirmed with ENTER. This test relies on this value
		// making the Debug row appear at the end of the settings list.
		field.setText("4031");
		press(field, KeyEvent.KEYCODE_ENTER);
		back(weight);
		// Back on the map, the settings menu is rebuilt, so the Debug row can now be found.
		map = (MapScreen) player.settle(30000);

		// the settings list now ends with "Debug"
		Activity screen = fromTheSettingsMenu(map, "Debug");
		assertTrue(screen instanceof DebugScreen);
		clickPreference((PreferenceActivity) screen, "debugRebuildLocalTrailsList");
		String done = "La liste des randonnées stockées a été reconstruite.";
		// The rebuild finishes off the main thread. This loop polls up to 200 times, 50 ms apart
		// (about 10 s), running the main looper each time until the latest dialog shows the done
		// message.
		for (int i = 0; i < 200 && !done.equals(message()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(done, message());
		// The rebuilt list is read back from storage, and the name comes from the GPX metadata
		// written above.
		Track t = TrailsManagerTest.readList("locallist.o").getTrackById(1001);
		assertEquals("Loop", t.getName());

		// The crash row's listener runs inside performItemClick, so its RuntimeException comes out
		// of this call and is caught here.
		try {
			clickPreference((PreferenceActivity) screen, "debugCrashApp");
			throw new AssertionError("no crash");
		} catch (RuntimeException e) {
			assertEquals("DEBUG Crash", e.getMessage());
		}
	}

	private static String message() {
		// Returns null when no dialog has been shown; the cast assumes the latest dialog is an
		// AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void aColourChosenInTheTrailDisplaySettingsDrawsTheOpenedTrail() throws Exception {
		// A GPX file is handed over first, so the map opens with a trail already drawn.
		MapScreenTest.handGpxFile();
		MapScreen map = toTheMap();
		// The trail starts as opaque red in ARGB.
		assertEquals(0xFFFF0000, trailLine(map).getStrokeColor());

		PreferenceActivity screen = (PreferenceActivity) fromTheSettingsMenu(map, "SettingsTrailsDisplay");
		assertTrue(screen instanceof TrailsDisplayPrefsScreen);
		clickPreference(screen, "opened_trail_center_color");
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// The colour list is checked by position: index 2 must be "Green" before it is picked.
		assertEquals("Green", choice.getListView().getAdapter().getItem(2));
		choice.getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		back(screen);

		map = (MapScreen) player.settle(30000);
		// After going back, the map redraws the trail in the chosen green, 0xFF00A000.
		assertEquals(0xFF00A000, trailLine(map).getStrokeColor());
	}

	/** the line of the map's trail layer */
	private static GLine trailLine(MapScreen map) throws Exception {
		// Reads the map's private trail layer by reflection and returns its first GLine marker; if
		// there is none, an AssertionError is raised.
		Field f = MapScreen.class.getDeclaredField("mTrailLayer");
		f.setAccessible(true);
		for (GVectorObject o : ((TrailLayer) f.get(map)).getMarkers())
			if (o instanceof GLine)
				return (GLine) o;
		throw new AssertionError("no trail drawn");
	}

	@Test
	public void demoContentAddsTheDemoTrailsToTheNearbyList() throws Exception {
		PreferenceActivity screen = (PreferenceActivity) fromTheSettingsMenu(toTheMap(), "SettingsDemo");
		assertTrue(screen instanceof DemoPrefsScreen);
		// Clicking the demo preference changes the demo setting; on back, the screen finishes with
		// result code 100.
		clickPreference(screen, "demo_content");
		back(screen);
		assertEquals(100, shadowOf(screen).getResultCode());
		// The map is centred only after the setting is changed, so the download below uses the new
		// setting.
		TrailsManagerTest.centreTheMap();

		assertEquals(TrailsManager.DOWNLOAD_SUCCESS, TrailsManager.downloadLists());
		// 1004, in the Alps, far from the map centre
		assertNotNull(TrailsManagerTest.readList("tracklist.o").getTrackById(1004));
	}

	@Test
	public void unitsAndAboutOpenWhenTheirCodesComeAndGoBackWhereTheyCameFrom() throws Exception {
		MapScreen map = toTheMap();
		// Finishing the map with a result code decides the next screen: S.UNITS opens the units
		// screen and S.ABOUT opens the about screen.
		map.setResult(S.UNITS);
		map.finish();
		Activity units = player.settle(30000);
		ToggleButton toggle = (ToggleButton) units.findViewById(R.id.uni_toggle);
		// The toggle starts checked, matching the "units" preference default of true, and one
		// click stores false.
		assertTrue(toggle.isChecked());
		toggle.performClick();
		assertFalse(FenvelinApplication.getPreferences().getBoolean("units", true));
		back(units);

		map = (MapScreen) player.settle(30000);
		map.setResult(S.ABOUT);
		map.finish();
		Activity about = player.settle(30000);
		// The about title is built as the about string, then " (Trail Guide ", the complete
		// version name and ")".
		assertEquals(about.getString(R.string.about) + " (Trail Guide " + CompileInfo.getInstance().getCompleteVersionName() + ")",
				((TextView) about.findViewById(R.id.txtTitle)).getText().toString());
		back(about);
		assertTrue(player.settle(30000) instanceof MapScreen);
	}

	@Test
	public void aboutInTheMapMenuShowsTheNameAndVersion() throws Exception {
		MapScreen map = toTheMap();
		map.findViewById(R.id.menuParam).performClick();
		MapScreenTest.clickMenuRow(map, "About");
		// The About row of the map menu shows a dialog on the map itself instead of opening a
		// screen, so its message is read from the latest dialog.
		assertEquals("Trail Guide\n\n" + map.getString(R.string.version) + " " + CompileInfo.getInstance().getCompleteVersionName(), message());
	}
}
