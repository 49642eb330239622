/*
 * Drives the app's start chain from the Dispatcher launcher through ScreenPlayer, which lists
 * every activity it sees opened in order and hands back the top one once the chain settles, or
 * null when none is left. Each test starts from a fresh process state with the StandInServer
 * backend running. The availability answer is reset to "none" afterwards, so one test's setting
 * never reaches the next. The tests cover the first start, log-in detours and where they return, a
 * result with no screen, the exit path, and how launch intents become preferences.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.GPXImporter;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;
import com.sity.standin.StandInServer;
import com.sity.start.ScreenPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start chain through the real launcher, application class and stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class DispatcherTest {
	private ScreenPlayer player;

	@Before
	public void start() throws Exception {
		// Runs before the server starts, so the test begins from the state of a newly started
		// process rather than from preferences and singletons an earlier test left behind.
		ServiceTestState.newProcess();
		StandInServer.start();
		// A new player for every test, so its opened list holds only this test's screens.
		player = new ScreenPlayer(new File("target/test-screens"));
	}

	@After
	public void stop() throws Exception {
		player.close();
		// Puts the availability answer back to "none", because one test sets it to "mandatory".
		StandInServer.setAvailability("none");
	}

	/**
	 * Sends the MAIN intent aimed at Dispatcher, as a home screen launcher would. It then waits up
	 * to 30 s for the chain of screens to settle and returns the one on top.
	 */
	private Activity launch() throws Exception {
		player.launch(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Dispatcher.class));
		return player.settle(30000);
	}

	/**
	 * Looks up the grid entry whose adapter item equals the label's text and clicks it by
	 * position. A null view is enough for performItemClick. A missing entry throws, naming the
	 * text, instead of clicking nothing.
	 */
	private void tapMenu(Activity menu, int label) throws Exception {
		GridView grid = (GridView) menu.findViewById(R.id.Menu);
		String text = menu.getString(label);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (text.equals(grid.getAdapter().getItem(i))) {
				grid.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu entry " + text);
	}

	/** Types a name and password on the account screen, taps Log in and waits for the answer. */
	static void logIn(Activity account, String username, String password) throws Exception {
		((EditText) account.findViewById(R.id.etUsername)).setText(username);
		((EditText) account.findViewById(R.id.etPassword)).setText(password);
		account.findViewById(R.id.btnLogin).performClick();
		TextView error = (TextView) account.findViewById(R.id.tvError);
		// Waits at most 5 s (100 x 50 ms). It stops as soon as the screen is finishing or shows
		// any error text, whichever comes first, and it does not fail on timeout: the caller's
		// asserts decide.
		for (int i = 0; i < 100 && !account.isFinishing() && error.length() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aFirstStartShowsTheSplashThenTheHomeMenu() throws Exception {
		Activity top = launch();
		// The splash must be the second screen opened, right after the launched one.
		assertEquals(SplashScreen.class, player.opened.get(1));
		assertTrue(top instanceof WelcomeScreen);
	}

	@Test
	public void theAccountListAsksForALogInThatComesBackToIt() throws Exception {
		tapMenu(launch(), R.string.WordMyAccount);
		player.settle(30000).findViewById(R.id.tracktypelist_left_middlebtn).performClick();
		Activity top = player.settle(30000);
		// 600, the account's trail types, asks for a log in (105) while not registered
		assertTrue(player.opened.contains(TrackTypeListScreen_mid.class));
		assertTrue(top instanceof OfferSityAccountScreen);
		// without a log in: back to the phone's trail types (200), which opened the account's
		top.findViewById(R.id.btnNo).performClick();
		top = player.settle(30000);
		assertTrue(String.valueOf(player.opened), top instanceof TrackTypeListScreen_left);

		top.findViewById(R.id.tracktypelist_left_middlebtn).performClick();
		top = player.settle(30000);
		// A second try, with an account the server knows. A successful log in must store the
		// registered flag and the user name in preferences and return to the account's trail
		// types.
		logIn(top, "alice", "alice-pass");
		top = player.settle(30000);
		assertTrue(FenvelinApplication.getPreferences().getBoolean("registered", false));
		assertEquals("alice", FenvelinApplication.getPreferences().getString("username", ""));
		assertTrue(top instanceof TrackTypeListScreen_mid);
	}

	@Test
	public void aTrailOfThePhoneOpensFromItsListRow() throws Exception {
		Activity menu = launch();
		File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Morning walk.gpx");
		// Copies a trail file from the stubs folder into the cache under a readable name and
		// imports it, so the phone's list has at least one trail. The import returns the id that
		// TrackScreen is expected to receive.
		Files.copy(new File("stubs/data/trails/1003.gpx").toPath(), gpx.toPath());
		int id = GPXImporter.importSingleGPXFile(gpx.getPath());
		tapMenu(menu, R.string.WordMyAccount);
		ListView types = (ListView) player.settle(30000).findViewById(R.id.tracktypelist_left_List);
		// Clicks the last trail-type row and then the first trail of the list it opens, which must
		// be the imported trail.
		int any = types.getAdapter().getCount() - 1;
		types.performItemClick(null, any, any);
		ListView trails = (ListView) player.settle(30000).findViewById(R.id.speclist_left_List);
		trails.performItemClick(null, 0, 0);
		Activity top = player.settle(30000);
		// a local trail's id is negative: 100000 + id is below 100000
		assertTrue(String.valueOf(player.opened), top instanceof TrackScreen);
		assertEquals(S.TRACKSPEC + id, top.getIntent().getIntExtra("track", 0));
	}

	@Test
	public void theRecordingCounterAsksForALogInThroughTheMap() throws Exception {
		// From the home menu to the map; the map's bottom-left button then opens the recording
		// counter.
		launch().findViewById(R.id.menuCarte).performClick();
		player.settle(30000).findViewById(R.id.btnBottomLeft).performClick();
		Activity counter = player.settle(30000);
		assertTrue(String.valueOf(player.opened), counter instanceof ChronoInfoScreen);
		// "Save and send" without an account
		counter.setResult(S.LOG);
		counter.finish();
		assertTrue(player.settle(30000) instanceof OfferSityAccountScreen);
	}

	@Test
	public void anUnknownUserStaysOnTheAccountScreen() throws Exception {
		// Built on its own rather than through the launcher, so only the log in against the server
		// and its error display are exercised.
		Activity account = Robolectric.buildActivity(OfferSityAccountScreen.class, new Intent()).setup().get();
		logIn(account, "mallory", "guess");
		assertFalse(account.isFinishing());
		assertEquals(account.getString(R.string.unknown_user),
				((TextView) account.findViewById(R.id.tvError)).getText().toString());
		assertFalse(FenvelinApplication.getPreferences().getBoolean("registered", false));
	}

	@Test
	public void aKnownUserOnANewPhoneAddsItThenLogsIn() throws Exception {
		// Gives the phone a new ANDROID_ID before the screen is built. The expected end is still
		// the checker's log-in result code and a stored registered flag.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "bob-phone-2");
		Activity account = Robolectric.buildActivity(OfferSityAccountScreen.class, new Intent()).setup().get();
		logIn(account, "bob", "bob-pass");
		assertEquals(OfferSityAccountChecker.RESULT_ACTIVITY_LOGIN, shadowOf(account).getResultCode());
		assertTrue(FenvelinApplication.getPreferences().getBoolean("registered", false));
	}

	@Test
	public void aMandatoryAvailabilityAnswerKeepsTheAppClosed() throws Exception {
		// With a "mandatory" answer, the start shows a dialog. Its negative button must end the
		// chain with no screen left, and neither the home menu nor the map may ever have opened.
		StandInServer.setAvailability("mandatory");
		launch();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(player.settle(30000));
		assertFalse(player.opened.contains(WelcomeScreen.class));
		assertFalse(player.opened.contains(MapScreen.class));
	}

	@Test
	public void quittingFromTheMenuEndsTheAppAsANormalExit() throws Exception {
		Activity menu = launch();
		// The "anormalExit" key is present while the app runs. Confirming the quit dialog that
		// Back opens must end every screen and remove the key.
		assertTrue(FenvelinApplication.getPreferences().contains("anormalExit"));
		menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Runs the posted work so that the quit dialog exists before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(player.settle(30000));
		assertFalse(FenvelinApplication.getPreferences().contains("anormalExit"));
	}

	@Test
	public void aCodeWithoutAScreenGoesBackToTheScreenItCameFrom() throws Exception {
		Activity menu = launch();
		// The menu finishes with 124 as its result. The chain must answer with a new WelcomeScreen
		// instance, not the finished one.
		menu.setResult(124);
		menu.finish();
		Activity top = player.settle(30000);
		assertTrue(top instanceof WelcomeScreen);
		assertTrue(top != menu);
	}

	@Test
	public void notificationAndFileIntentsBecomeThePreferencesTheScreensRead() throws Exception {
		Intent notification = new Intent().setClass(RuntimeEnvironment.getApplication(), Dispatcher.class)
				.putExtra("notif_action", "showPOI").putExtra("poi_id", 3);
		// create() alone is enough, because the extras become preferences while Dispatcher is
		// created. The keys change on the way: "notif_action" is stored as "notif-action" and
		// "poi_id" as "poi-id".
		Robolectric.buildActivity(Dispatcher.class, notification).create();
		assertEquals("showPOI", FenvelinApplication.getPreferences().getString("notif-action", ""));
		assertEquals(3, FenvelinApplication.getPreferences().getInt("poi-id", -1));

		// A VIEW intent on a file URI stores the file's path, without the scheme, under
		// "file_to_open".
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File("/sdcard/Download/walk.gpx")))
				.setClass(RuntimeEnvironment.getApplication(), Dispatcher.class);
		Robolectric.buildActivity(Dispatcher.class, view).create();
		assertEquals("/sdcard/Download/walk.gpx", FenvelinApplication.getPreferences().getString("file_to_open", ""));
	}
}
