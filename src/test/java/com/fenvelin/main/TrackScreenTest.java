/*
 * Opens a trail's detail screen the way the router does and checks what its buttons do: download
 * alone or with opening, delete, rename, QR-code downloads of a paid trail, rating, sharing and
 * sending. Each test starts as a new process, with lists downloaded around the centred map and the
 * service runner started. Each test ends by closing the three databases that stay open in static
 * fields. The helpers pass the trail as 100000 plus its id together with the row code it came
 * from. For work on background threads, they poll until the screen finishes, running the main
 * looper so that results posted from those threads are delivered.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.GPXImporter;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.TrailsManagerTest;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.SentTrailsManager;
import com.fenvelin.libs.managers.TrailsTransactionsManager;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.parser.Tracks;
import com.fenvelin.service.ServiceRunner;
import com.sity.R;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 17, 21, 33-36: a trail's details, its download and opening (also with a QR code), deleting,
 * renaming and sending it, rating it and sharing it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackScreenTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Started once for the class, unlike the list tests, which start it inside each test.
		StandInServer.start();
	}

	@Before
	public void downloadLists() throws Exception {
		ServiceTestState.newProcess();
		TrailsManagerTest.centreTheMap();
		assertEquals(TrailsManager.DOWNLOAD_SUCCESS, TrailsManager.downloadLists());
		// the service the screen tells about the opened trail, as the application starts it
		ServiceRunner.getInstance();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The databases stay open in static fields: each test is a new run of the application. */
	@After
	public void closeDatabases() {
		TrailsTransactionsManager.closeDB();
		UserReviews.closeDB();
		SentTrailsManager.closeDB();
	}

	/** Opens a trail as the router does for a list row: track = 100000 + id, from = the row's code. */
	static TrackScreen open(int id, int from) {
		// For example, open(1001, 511) sends track 101001 with from 511. The from code comes back
		// as the result code when Download or Delete closes the screen.
		Intent it = new Intent().putExtra("track", 100000 + id).putExtra("from", from);
		// setup takes the activity through create, start and resume, so its views are filled in
		// when it is returned.
		return Robolectric.buildActivity(TrackScreen.class, it).setup().get();
	}

	static String text(TrackScreen screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks and lets the download thread run until the screen closes. */
	static void clickAndWaitForTheEnd(TrackScreen screen, int button) throws Exception {
		screen.findViewById(button).performClick();
		waitForTheEnd(screen);
	}

	static void waitForTheEnd(TrackScreen screen) throws Exception {
		// Polls up to 300 times, 100 ms apart (about 30 s), running the main looper each time, and
		// fails if the screen is still open at the end.
		for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the screen did not close", screen.isFinishing());
	}

	static void clickPositive(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper after the click lets the dialog's action take effect before the
		// caller checks the lists and files.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File dataDir() {
		// The same storage path holds the trail files (.xml, .o and the per-trail directory) that
		// the tests check.
		return new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
	}

	@Test
	public void aTrailOfTheOnlineListShowsItsNameFiguresAndDescription() {
		TrackScreen screen = open(1001, 511);

		assertEquals("High Fens loop", text(screen, R.id.trackspec_trackname));
		// The figures come from the downloaded online list, not from a GPX file, because nothing
		// has been downloaded yet.
		assertEquals("02:30", text(screen, R.id.TrackDuration));
		assertTrue(text(screen, R.id.TrackLength).endsWith(" Km"));
		assertTrue(text(screen, R.id.TrackAscent).matches("\\d+ m"));
		assertTrue(text(screen, R.id.trackspec_descr).startsWith("Caillebotis et tourbieres autour du Signal de Botrange"));
		assertTrue(text(screen, R.id.trackspec_descr).contains("Lat : 50.5050"));
		// a web trail can be downloaded, not deleted
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDownloadAndOpen).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnDelete).getVisibility());
	}

	@Test
	public void downloadAndOpenPutsTheTrailInThePhoneListAndAsksForTheMap() throws Exception {
		TrackScreen screen = open(1002, 511);
		clickAndWaitForTheEnd(screen, R.id.btnDownloadAndOpen);

		// "Download and open" finishes with result code 100 and stores the trail as selectedTrack,
		// so the map can open it.
		assertEquals(100, shadowOf(screen).getResultCode());
		assertEquals(1002, PreferencesManager.getInstance().getIntForPreference("selectedTrack", 0));
		assertNotNull(TrailsManagerTest.readList("locallist.o").getTrackById(1002));
		// A download leaves both the GPX file (with content) and its converted .o file.
		assertTrue(new File(dataDir(), "1002.xml").length() > 0);
		assertTrue(new File(dataDir(), "1002.o").exists());
	}

	@Test
	public void deleteRemovesTheTrailAndItsFiles() throws Exception {
		// Download alone goes back to the list, telling it a download was done
		TrackScreen web = open(1001, 511);
		clickAndWaitForTheEnd(web, R.id.btnDownload);
		// "Download" alone returns the from code 511 as its result, marked with
		// trail_download_done, which makes the list show its tip.
		assertEquals(511, shadowOf(web).getResultCode());
		assertTrue(shadowOf(web).getResultIntent().getBooleanExtra("trail_download_done", false));
		assertTrue(new File(dataDir(), "1001.xml").exists());
		assertTrue(new File(dataDir(), "1001/_criterias.o").exists());

		// With from code 311 the same trail counts as a phone trail, so the Delete button is
		// visible.
		TrackScreen local = open(1001, 311);
		assertEquals(View.VISIBLE, local.findViewById(R.id.btnDelete).getVisibility());
		local.findViewById(R.id.btnDelete).performClick();
		// Delete first asks for confirmation; nothing is removed until the positive button is
		// clicked.
		clickPositive((AlertDialog) ShadowDialog.getLatestDialog());

		assertNull(TrailsManagerTest.readList("locallist.o").getTrackById(1001));
		assertFalse(new File(dataDir(), "1001.xml").exists());
		assertFalse(new File(dataDir(), "1001.o").exists());
		// The per-trail directory that held _criterias.o is removed along with the files.
		assertFalse(new File(dataDir(), "1001").exists());
		assertEquals(311, shadowOf(local).getResultCode());
	}

	@Test
	public void renameChangesTheNameInThePhoneList() throws Exception {
		// A phone copy is needed first, so the trail is downloaded from row code 505 before it is
		// opened from 305.
		clickAndWaitForTheEnd(open(1002, 505), R.id.btnDownload);

		TrackScreen local = open(1002, 305);
		local.findViewById(R.id.btnRename).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Lakes by bike");
		clickPositive(dialog);

		Tracks localList = TrailsManagerTest.readList("locallist.o");
		assertEquals("Lakes by bike", localList.getTrackById(1002).getName());
		// The rename updates both the stored phone list and the name shown on the open screen.
		assertEquals("Lakes by bike", text(local, R.id.trackspec_trackname));
	}

	/**
	 * A visitor without an account opens a paid trail from the catalogue page of a QR code, whose
	 * serial that page stored (see TrailsCatalogWebScreenTest).
	 */
	static TrackScreen openFromTheCatalogue(int id, String serial) {
		// Clearing the login makes the download rely on the QR serial alone.
		PreferencesManager.getInstance().putStringForPreference("username", "");
		PreferencesManager.getInstance().putStringForPreference("password", "");
		PreferencesManager.getInstance().putStringForPreference("rando-serialqr", serial);
		// The catalogue page is the origin here, passed as from code 1010.
		return open(id, 1010);
	}

	@Test
	public void aQrCodeWithNoUseLeftRefusesTheDownload() throws Exception {
		TrackScreen screen = openFromTheCatalogue(1005, "QR-1005-SPENT");
		// reached by id: only "Download and open"
		assertEquals(View.GONE, screen.findViewById(R.id.btnDownload).getVisibility());
		screen.findViewById(R.id.btnDownloadAndOpen).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(screen.getString(R.string.sityapi_error_qr_already_used),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// When the QR code is refused, the screen stays open and no file is written.
		assertFalse(screen.isFinishing());
		assertFalse(new File(dataDir(), "1005.xml").exists());
	}

	@Test
	public void aQrCodeWithUsesLeftOpensATransactionAndDownloadsThePaidTrail() throws Exception {
		StandInServer.addQrCode("QR-1005-A", 1005, 2);
		TrackScreen screen = openFromTheCatalogue(1005, "QR-1005-A");
		screen.findViewById(R.id.btnDownloadAndOpen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("2 more"));
		clickPositive(confirm);
		waitForTheEnd(screen);

		assertEquals(100, shadowOf(screen).getResultCode());
		assertNotNull(TrailsManagerTest.readList("locallist.o").getTrackById(1005));
		assertTrue(new File(dataDir(), "1005.xml").length() > 0);
	}

	@Test
	public void aReviewIsStoredAndSentWithTheUsersLogin() throws Exception {
		PreferencesManager.getInstance().putBooleanForPreference("registered", true);
		FenvelinApplication.getPreferences().edit().putString("username", "alice").putString("password", "alice-pass").commit();
		String rating = "https://www.hikeportal.example/tours/RatingInfo/?action=getRatingInfo&trail_id=1001";
		// The vote count is the first ;-separated field of the rating info. It is read before the
		// review, so it can be compared after the review is sent.
		int votes = Integer.parseInt(HttpUtils.getStringFromURL(rating).split(";")[0]);
		TrackScreen screen = open(1001, 511);
		screen.findViewById(R.id.btnGiveNotation).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((RatingBar) dialog.findViewById(R.id.ratingBarReview)).setRating(4);
		((EditText) dialog.findViewById(R.id.etCommentReview)).setText("Boardwalks in good repair");
		dialog.findViewById(R.id.bSubmitReview).performClick();
		// Waits up to 30 s for the sending thread, found by its name. If that thread has not
		// started yet, nothing is joined.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("thread_send_instant_reviews"))
				t.join(30000);

		assertFalse(dialog.isShowing());
		assertEquals(votes + 1, Integer.parseInt(HttpUtils.getStringFromURL(rating).split(";")[0]));
		// sent reviews leave the phone
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("reviews.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select trailid from Reviews", null);
		assertFalse(c.moveToNext());
		c.close();
		db.close();
	}

	@Test
	public void shareSendsTheTrailPageByEmail() {
		TrackScreen screen = open(1001, 511);
		screen.findViewById(R.id.btnShare).performClick();
		// the chooser: e-mail or other applications
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Trail: High Fens loop", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The subject is "Trail: " followed by the name, and the text links the trail's page,
		// rando-1001.html.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("rando-1001.html"));
	}

	@Test
	public void aTrailOfThePhoneIsSentOnceThenSendingAgainAsksFirst() throws Exception {
		PreferencesManager.getInstance().putBooleanForPreference("registered", true);
		File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Morning walk.gpx");
		Files.copy(new File("stubs/data/trails/1003.gpx").toPath(), gpx.toPath());
		// An imported GPX file gets a negative id, which the assert checks; it is then opened with
		// from code 300.
		int id = GPXImporter.importSingleGPXFile(gpx.getPath());
		assertTrue(id < 0);

		TrackScreen screen = open(id, 300);
		screen.findViewById(R.id.btnSend).performClick();
		// private or public: public
		ViewGroup choices = (ViewGroup) ((ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getChildAt(0);
		choices.getChildAt(2).performClick();
		// Sending runs in the background, so this polls up to 30 s for the success toast while
		// running the looper.
		for (int i = 0; i < 300 && !screen.getString(R.string.trail_sendsuccess).equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(screen.getString(R.string.trail_sendsuccess), ShadowToast.getTextOfLatestToast());
		assertTrue(SentTrailsManager.isTrailSent(id));

		// Once a trail is marked as sent, Send shows a warning dialog first instead of sending
		// again.
		screen.findViewById(R.id.btnSend).performClick();
		assertEquals(screen.getString(R.string.warning_trail_already_sent),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
