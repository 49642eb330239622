/*
 * Drives ChronoInfoScreen the way a walker uses it, with a running QuataDorService and positions
 * sent through ServiceTestState.fix. The tests record, pause, resume and stop with save; stop and
 * discard; and customise the counter's windows, template, map bars and direction. setUp starts a
 * fresh process, enables GPS, starts the service and sets up the activity, in that order. tearDown
 * destroys the activity and stops the service's timers. The helpers click and then idle, wait for
 * the one-second refresh, read text views, and find dialog buttons by their text. Saved tracks are
 * read back by deserialising locallist.o.
 */
package com.fenvelin.main;

import static com.fenvelin.service.sub.ServiceTestState.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.chrono.AbstractTrackRecorder;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProjectionLocationManager;
import com.fenvelin.libs.managers.RecordMeasureManager;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * The recording counter, used as a walker uses it, with GPS fixes fed through Robolectric's
 * location manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ChronoInfoScreenTest {

	/**
	 * Shared between setUp, the tests and tearDown, so that teardown always reaches the same
	 * service and activity.
	 */
	private QuataDorService service;
	private ActivityController<ChronoInfoScreen> controller;
	private ChronoInfoScreen screen;

	@Before
	public void setUp() throws Exception {
		ServiceTestState.newProcess();
		ServiceTestState.enableGpsProvider();
		service = ServiceTestState.startService();
		controller = Robolectric.buildActivity(ChronoInfoScreen.class).setup();
		screen = controller.get();
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		ServiceTestState.stopTimers(service);
	}

	@Test
	public void recordPauseResumeStopAndSave() throws Exception {
		TrackRecorder tr = TrackRecorder.getInstance();
		// The same record button starts, pauses and resumes, depending on the recorder's state.
		click(R.id.cpt_button_rec);
		assertEquals(AbstractTrackRecorder.STATE_RECORDING, tr.getCurrentStatus());
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);
		fix(50.002, 4.0, 125, 5);
		refreshed();
		// default windows: speed, duration, distance, ...
		assertEquals("00:00:03", value(R.id.cpt_info2_value));
		// Two steps of about 111 m make 0.222 km, shown as "0.2".
		assertEquals("0.2", value(R.id.cpt_info3_value));
		assertEquals("km", value(R.id.cpt_info3_unity));

		click(R.id.cpt_button_rec); // pause
		assertEquals(AbstractTrackRecorder.STATE_PAUSED, tr.getCurrentStatus());
		// The stop button is visible while the recording is paused.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.cpt_button_rec_stop).getVisibility());
		click(R.id.cpt_button_rec); // resume
		fix(50.003, 4.0, 130, 5);
		fix(50.004, 4.0, 135, 5);
		refreshed();
		// 0.3 km here, and 333 m after saving, equal three 111 m steps, so the step across the
		// pause, from 50.002 to 50.003, is not counted.
		assertEquals("0.3", value(R.id.cpt_info3_value));

		// stop: save, the trail editor comes
		click(R.id.cpt_button_rec_stop);
		// The stop dialog's buttons are in its view, so the save button is found by its text.
		buttonOf(ShadowAlertDialog.getLatestAlertDialog(), screen.getString(R.string.save_recording)).performClick();
		// The recorder stays paused while the trail editor is open, until the editor's result
		// comes back.
		assertEquals(AbstractTrackRecorder.STATE_PAUSED, tr.getCurrentStatus());
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditTrailScreen.class.getName(), editor.getComponent().getClassName());
		assertFalse(editor.getBooleanExtra("trail.toSend", true));

		// The editor is built from the very intent the screen started, so it receives the same
		// extras.
		Activity edit = Robolectric.buildActivity(EditTrailScreen.class, editor).setup().get();
		((EditText) edit.findViewById(R.id.trail_name)).setText("Sunday walk");
		edit.findViewById(R.id.btnOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		// Delivers the editor's result to the screen as onActivityResult would, which starts the
		// save.
		shadowOf(screen).receiveResult(editor, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

		// saved off the main thread
		for (int i = 0; i < 50 && !(new File(new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName()), "locallist.o").exists()
				&& tr.getTrailpoints().isEmpty()); i++)
			Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AbstractTrackRecorder.STATE_NOT_RECORDING, tr.getCurrentStatus());
		assertEquals(0, tr.getTrailpoints().size());
		// The saved track is read back from the first entry of the deserialised phone list.
		Track t = phoneList().getTrack(0);
		assertEquals("Sunday walk", t.getName());
		assertEquals(333, t.getDistance(), 2);
	}

	@Test
	public void stopAndDiscard() throws Exception {
		TrackRecorder tr = TrackRecorder.getInstance();
		click(R.id.cpt_button_rec);
		fix(50.000, 4.0, 100, 5);
		fix(50.001, 4.0, 110, 5);

		click(R.id.cpt_button_rec_stop);
		AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
		buttonOf(stop, screen.getString(R.string.clear_recording)).performClick();
		// Discarding asks for a second confirmation, which the positive button accepts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(AbstractTrackRecorder.STATE_NOT_RECORDING, tr.getCurrentStatus());
		assertEquals(0, tr.getTrailpoints().size());
		// Discarding writes no phone list.
		assertFalse(new File(new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName()), "locallist.o").exists());
		refreshed();
		assertEquals("0.0", value(R.id.cpt_info3_value));
		// nothing is left for a next process either
		ServiceTestState.newProcess();
		TrackRecorder.getInstance().init();
		assertEquals(0, TrackRecorder.getInstance().getTrailpoints().size());
	}

	@Test
	public void customiseTheCounter() throws Exception {
		RecordMeasureManager rmm = RecordMeasureManager.getInstance();
		// first window: choose "calories"
		click(R.id.cpt_info1);
		// List item 16 is calories, and its index is stored as valueChrono-1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(16);
		assertEquals(screen.getString(R.string.cpt_label_calories), value(R.id.cpt_info1_label));
		assertEquals(16, FenvelinApplication.getPreferences().getInt("valueChrono-1", -1));

		// template "hiking": duration, distance, speed, average speed, altitude, calories
		click(R.id.cpt_button_theme);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(rmm.getThemes().get(2).getMeasureInfo(0).getLabel(), value(R.id.cpt_info1_label));
		// Applying the template overwrites the first window's preference with the index 6.
		assertEquals(6, FenvelinApplication.getPreferences().getInt("valueChrono-1", -1));

		// record bars on the map
		boolean bars = PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap");
		click(R.id.cpt_button_maplock);
		// The map-lock button flips showRecordOnMap, whatever its starting value.
		assertEquals(!bars, PreferencesManager.getInstance().getBooleanForPreference("showRecordOnMap"));

		// invert the followed direction
		click(R.id.cpt_counter_button_invert_track);
		// Inverting clears both the manager's followed direction and its preference.
		assertFalse(ProjectionLocationManager.getInstanceForPhoneAndTablet().getFollowedDirection());
		assertFalse(PreferencesManager.getInstance().getBooleanForPreference("followedDirection"));
	}

	// ------------------------------------------------------------------

	private void click(int id) {
		// Idles after the click, so handlers the click posted to the main looper have run before
		// the next assertion.
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** waits for the screen's one-second refresh */
	private void refreshed() throws Exception {
		// Sleeps 1200 ms, longer than the one-second refresh period, then runs what became due.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String value(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Button buttonOf(AlertDialog dialog, String text) {
		// The dialog's buttons are searched in its content view, not through getButton.
		View v = shadowOf(dialog).getView();
		Button b = find(v, text);
		assertTrue("no button " + text, b != null);
		return b;
	}

	/**
	 * A depth-first search through the view tree; the first button with the exact text wins, and
	 * null means none was found.
	 */
	private static Button find(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = find(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static Tracks phoneList() throws Exception {
		File f = new File(new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName()), "locallist.o");
		// locallist.o holds a serialised Tracks object, read back with plain Java deserialisation.
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
		Tracks t = (Tracks) ois.readObject();
		ois.close();
		return t;
	}
}
