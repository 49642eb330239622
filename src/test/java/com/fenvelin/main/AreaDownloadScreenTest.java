/*
 * Drives AreaDownloadScreen against StandInServer, with the preferences set as
 * ChooseDownloadAreaScreen would set them, and waits for the dialog that ends each run. Before
 * each test, @Before gives a fresh offline process, 195 MB of reported free space, online and wifi
 * on, a saved map position at 50.5, 6.1 and zoom 12, and a 5 km radius. The tests cover a complete
 * download, the open trail's area, a full storage, a lost wifi, Back, leaving the app, a tile
 * server that no longer answers, and the tile cache limit. Each run that finishes sets result code
 * 100.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.DtmUtils;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.managers.TrailMapsManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.compatibility.OSM;
import com.fenvelin.libs.maps.libs.CartoUtils;
import com.quatador.libs.util.ApplicationStorageUtils;
import com.sity.R;
import com.sity.standin.StandInServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

/** The download of an area's map tiles and elevation files, as code 121 opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AreaDownloadScreenTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	@Before
	public void mapCentredOnTheTrails() throws Exception {
		OfflineTestState.newProcess();
		ApplicationStorageUtils.createDirectoriesIfNeeded();
		// With Robolectric's default 4096-byte blocks, 50000 available blocks are 204,800,000
		// bytes, about 195 MB.
		ShadowStatFs.registerStats(StorageOptions.getCurrentStoragePath(), 100000, 50000, 50000); // 195 MB free
		// Called once after registerStats, so the storage figure is read from the registered
		// numbers before the screen asks for it.
		StorageManager.getFreeStorageSpace();
		OnlineManager.setOnline(true);
		OfflineTestState.wifi(true);
		// The map position is stored as pixel coordinates at zoom 12, together with z0 = 12.
		int[] px = CartoUtils.LatLngToPixel(new double[] { 50.5, 6.1 }, 12);
		FenvelinApplication.getPreferences().edit().putInt("x0", px[0]).putInt("y0", px[1]).putFloat("z0", 12)
				.putInt("ad_size", 5).putBoolean("download_existing", false).commit();
	}

	@Test
	public void downloadsTheTilesAndElevationFilesOfAFiveKilometreArea() throws Exception {
		ActivityController<AreaDownloadScreen> c = Robolectric.buildActivity(AreaDownloadScreen.class).setup();
		AreaDownloadScreen screen = c.get();
		// The ask_switch_offline dialog only appears once the download is over, so waiting for it
		// waits for the whole run.
		AlertDialog end = OfflineTestState.waitForDialog(R.string.ask_switch_offline);
		int total = Integer.parseInt(OfflineTestState.text(screen, R.id.ad_total_field));
		// Every tile counted in the total was downloaded and recorded.
		assertEquals(total, FilesDBManager.getDownloadedMaptilesCount());
		assertEquals(total + " (100%)", OfflineTestState.text(screen, R.id.ad_total_dl_field));
		assertEquals("0 (0%)", OfflineTestState.text(screen, R.id.ad_fail_dl_field));
		// The tile at 50° N, 6° E covers the point 50.5, 6.1 at the centre of the area.
		assertTrue(DtmUtils.hasDtmFile(DtmUtils.getDtmDirectoryPath() + File.separator + "N50E006.hgt"));
		double altitude = DtmUtils.getAltitude(50.5, 6.1);
		assertTrue("altitude " + altitude, altitude >= 150 && altitude <= 650);
		// The radius preference has been removed after the download.
		assertFalse(FenvelinApplication.getPreferences().contains("ad_size"));
		// Accepting the switch to offline finishes the screen with result 100.
		end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertEquals(100, shadowOf(screen).getResultCode());
	}

	@Test
	public void theMapsOfTheOpenTrailAreRecordedForIt() throws Exception {
		// ad_size -1 selects the open trail's box in place of a radius around the saved position.
		S.currenttrailbbox = new BBOX(6.07, 6.10, 50.50, 50.515); // trail 1001
		FenvelinApplication.getPreferences().edit().putInt("ad_size", -1).putInt("selectedTrack", 1001).commit();
		AreaDownloadScreen screen = Robolectric.buildActivity(AreaDownloadScreen.class).setup().get();
		AlertDialog end = OfflineTestState.waitForDialog(R.string.ask_switch_offline);

		assertEquals(screen.getString(R.string.opened_trail), OfflineTestState.text(screen, R.id.ad_radius));
		assertEquals(Integer.parseInt(OfflineTestState.text(screen, R.id.ad_total_field)), FilesDBManager.getDownloadedMaptilesCount());
		assertTrue(TrailMapsManager.isTrailMapsDownloaded(1001));
		// Declining the switch leaves the "online" preference true.
		end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FenvelinApplication.getPreferences().getBoolean("online", false));
	}

	@Test
	public void stopsWhenTheStorageIsFull() throws Exception {
		// 500 available blocks of 4096 bytes are 2,048,000 bytes, about 1.95 MB, which the message
		// shows as "1 MB" against the 10 MB needed.
		ShadowStatFs.registerStats(StorageOptions.getCurrentStoragePath(), 1000, 500, 500); // 1.9 MB free
		StorageManager.getFreeStorageSpace();
		AreaDownloadScreen screen = Robolectric.buildActivity(AreaDownloadScreen.class).setup().get();
		AlertDialog stop = OfflineTestState.waitForDialog(R.string.NotEnoughSpace);

		assertEquals(screen.getString(R.string.NotEnoughSpace) + "\n" + screen.getString(R.string.FreeSpace) + " 1 MB\n"
				+ screen.getString(R.string.needfreespace) + " 10 MB", shadowOf(stop).getMessage().toString());
		assertTrue(FilesDBManager.getDownloadedMaptilesCount() < Integer.parseInt(OfflineTestState.text(screen, R.id.ad_total_field)));
		stop.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, shadowOf(screen).getResultCode());
	}

	@Test
	public void stopsWhenTheWifiIsLost() throws Exception {
		AreaDownloadScreen screen = Robolectric.buildActivity(AreaDownloadScreen.class).setup().get();
		// Wifi is dropped right after setup, while the download is still running.
		OfflineTestState.wifi(false);
		AlertDialog stop = OfflineTestState.waitForDialog(R.string.alert_download_interrupted_no_wifi);

		assertTrue(FilesDBManager.getDownloadedMaptilesCount() < Integer.parseInt(OfflineTestState.text(screen, R.id.ad_total_field)));
		stop.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, shadowOf(screen).getResultCode());
	}

	@Test
	public void theUserStopsTheDownloadWithBack() throws Exception {
		AreaDownloadScreen screen = Robolectric.buildActivity(AreaDownloadScreen.class).setup().get();
		// the elevation files' dialog holds Back until the tiles' progress shows
		OfflineTestState.idleUntil(() -> !OfflineTestState.text(screen, R.id.ad_total_dl_field).isEmpty());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = OfflineTestState.waitForDialog(R.string.message_stop_download);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the stop finishes the screen asynchronously, so the test idles until it is
		// finishing.
		OfflineTestState.idleUntil(screen::isFinishing);

		assertEquals(100, shadowOf(screen).getResultCode());
		assertTrue(FilesDBManager.getDownloadedMaptilesCount() < Integer.parseInt(OfflineTestState.text(screen, R.id.ad_total_field)));
	}

	@Test
	public void leavingTheAppWhileTheElevationFilesDownloadEndsIt() throws Exception {
		ActivityController<AreaDownloadScreen> c = Robolectric.buildActivity(AreaDownloadScreen.class).setup();
		// Pausing and stopping the activity during the elevation download ends the screen and
		// kills the process; ShadowProcess only records the kill, so the test keeps running.
		c.pause().stop();
		OfflineTestState.idleUntil(c.get()::isFinishing);

		assertTrue(c.get().isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void everyTileFailsWhenTheMapServerIsDown() throws Exception {
		// the map server that SityAPI named stops answering: its port is closed
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		gone.close();
		// The static map URL is pointed at the closed port and reset to null in the finally block,
		// so later tests use the normal server.
		OfflineTestState.setStatic(OSM.class, "mapsserviceurl", "https://localhost:" + gone.getLocalPort() + "/getmap_topo/osm_topo/DYN_Z/DYN_X/DYN_Y.png");
		try {
			AreaDownloadScreen screen = Robolectric.buildActivity(AreaDownloadScreen.class).setup().get();
			AlertDialog retry = OfflineTestState.waitForDialog(R.string.missing_tiles);

			String total = OfflineTestState.text(screen, R.id.ad_total_field);
			assertTrue(shadowOf(retry).getMessage().toString().startsWith(total + " " + screen.getString(R.string.missing_tiles)));
			// Every tile of the total is counted as failed, and none reached the tile database.
			assertEquals(total + " (100%)", OfflineTestState.text(screen, R.id.ad_fail_dl_field));
			assertEquals(0, FilesDBManager.getDownloadedMaptilesCount());
		} finally {
			OfflineTestState.setStatic(OSM.class, "mapsserviceurl", null);
		}
	}

	@Test
	public void refusesAnAreaOverTheTileCacheLimit() throws Exception {
		// A cache limit of 500 tiles is below the tile count of a 5 km area, so the screen refuses
		// the area before downloading.
		FenvelinApplication.getPreferences().edit().putInt("cache_limit", 500).commit();
		AreaDownloadScreen screen = Robolectric.buildActivity(AreaDownloadScreen.class).setup().get();
		AlertDialog refusal = OfflineTestState.waitForDialog(R.string.too_many_tiles_to_download);

		assertTrue(Integer.parseInt(OfflineTestState.text(screen, R.id.ad_total_field)) > 500);
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, shadowOf(screen).getResultCode());
		assertEquals(0, FilesDBManager.getDownloadedMaptilesCount());
	}
}
