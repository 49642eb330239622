/*
 * Writes GPX text into the app's storage folder, runs GPXImporter on it, then reads back the
 * serialized phone list locallist.o to check what was imported. One test drops files into the
 * gpx_import folder and imports them all at once, then opens the list screen to find the new trail
 * in its adapter. The other imports a single file from outside the storage folder by its path.
 * storage and write are shared with TracksRecoveryTest.
 */
package com.fenvelin.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.fenvelin.adapters.TracksListAdapter;
import com.fenvelin.globals.S;
import com.fenvelin.main.TrackListScreen_left;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.sity.R;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 25 and 10: GPX files imported into the phone's list (locallist.o). */
@RunWith(RobolectricTestRunner.class)
public class GPXImporterTest {

	/**
	 * Three points on the same meridian, 0.01 degree of latitude apart; two steps of about 1112 m
	 * give the 2224 m distance checked below.
	 */
	static final String GPX = "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><trkseg>"
			+ "<trkpt lat=\"50.5\" lon=\"6.0\"/><trkpt lat=\"50.51\" lon=\"6.0\"/><trkpt lat=\"50.52\" lon=\"6.0\"/></trkseg></trk></gpx>";

	/**
	 * The folder the app keeps its lists and trails in: the folder named by S.getStorageDirName
	 * under the current storage path.
	 */
	static File storage() {
		return new File(StorageOptions.getCurrentStoragePath(), S.getStorageDirName());
	}

	static void write(File file, String text) throws Exception {
		// Missing parent folders are created first, so callers can write into folders that don't
		// exist yet.
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
	}

	@Test
	public void filesDroppedInGpxImportAreImportedAndListed() throws Exception {
		File dir = new File(storage(), "gpx_import");
		write(new File(dir, "Boucle.gpx"), GPX);
		// A truncated file with an upper-case extension: it is counted as failed rather than
		// skipped, so the extension is matched without regard to case.
		write(new File(dir, "broken.GPX"), "<gpx><trk><trkseg><trkpt lat=");
		write(new File(dir, "notes.txt"), "not a trail");

		GPXImporter.importGPXFiles();

		assertEquals(1, GPXImporter.getImportedfiles());
		assertEquals(1, GPXImporter.getFailedfiles());
		// The imported file is removed from the folder, while the text file is left where it was.
		assertFalse(new File(dir, "Boucle.gpx").exists());
		assertTrue(new File(dir, "notes.txt").exists());
		Tracks local = TrailsManagerTest.readList("locallist.o");
		assertEquals(1, local.getSize());
		Track t = local.getTrack(0);
		assertEquals("Boucle", t.getName());
		// Imported trails get negative ids.
		assertTrue(t.getTrailID() < 0);
		// Latitude is stored in millionths of a degree: 50.5 becomes 50500000.
		assertEquals(50500000, t.getLat());
		assertEquals(2224, t.getDistance(), 20);

		// the phone tab, "any" row, lists it
		Intent intent = new Intent().putExtra("row", 311);
		TrackListScreen_left screen = Robolectric.buildActivity(TrackListScreen_left.class, intent).setup().get();
		TracksListAdapter list = (TracksListAdapter) ((ListView) screen.findViewById(R.id.speclist_left_List)).getAdapter();
		assertEquals(1, list.getCount());
		assertEquals(t.getTrailID(), list.getTrack(0).getTrailID());
	}

	@Test
	public void aFileHandedToTheAppIsCopiedAndImported() throws Exception {
		File outside = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "Tour.gpx");
		write(outside, GPX);

		storage().mkdirs();
		int id = GPXImporter.importSingleGPXFile(outside.getPath());

		assertTrue(id < 0);
		// The file is copied, not moved, so it is still there after the import.
		assertTrue(outside.exists());
		assertEquals("Tour", TrailsManagerTest.readList("locallist.o").getTrackById(id).getName());
		// retreiveObject finding the id shows the trail itself was stored as well as its list
		// entry.
		assertNotNull(GPXUtils.retreiveObject(id));
	}
}
