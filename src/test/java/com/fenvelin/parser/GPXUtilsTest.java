/*
 * Writes GPX files to the path GPXUtils uses for a trail id. It then checks that retreiveObject
 * builds and saves a ".o" object file and returns a copy without the points of a straight run,
 * while retreiveOriginalObject still gives every point. A file that yields no points makes
 * ConvertGPXToObject throw IOException.
 */
package com.fenvelin.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A trail's GPX file, its saved object and the simplified copy shown on the map. */
@RunWith(RobolectricTestRunner.class)
public class GPXUtilsTest {

	/**
	 * The file goes where GPXUtils itself looks for this id, and its parent folders are created
	 * because the test storage starts empty.
	 */
	private static void writeGPX(int id, String body) throws Exception {
		File file = new File(GPXUtils.getGPXTrackPathForID(id));
		file.getParentFile().mkdirs();
		FileWriter w = new FileWriter(file);
		w.write("<gpx version=\"1.1\">" + body + "</gpx>");
		w.close();
	}

	@Test
	public void theMapGetsAllButTheRedundantPoints() throws Exception {
		// five points on a straight line, then a corner
		writeGPX(42, "<trk><trkseg><trkpt lat=\"50.0\" lon=\"6.0\"/><trkpt lat=\"50.001\" lon=\"6.0\"/><trkpt lat=\"50.002\" lon=\"6.0\"/>"
				+ "<trkpt lat=\"50.003\" lon=\"6.0\"/><trkpt lat=\"50.004\" lon=\"6.0\"/><trkpt lat=\"50.004\" lon=\"6.01\"/></trkseg></trk>");
		// Before any conversion has been saved, this lookup returns null.
		assertNull(GPXUtils.retreiveOriginalObject(42, false));

		GPXObject shown = GPXUtils.retreiveObject(42);

		// The conversion leaves its saved object as "<id>.o" in the app's storage folder.
		assertTrue(new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName(), "42.o").exists());
		assertEquals(42, shown.getTrailID());
		// Six points become three: the start, the end of the northward run at (50.004, 6.0), and
		// the corner point. The three points between lie on the line and are dropped.
		assertEquals(3, shown.getTrailPoints().size());
		assertEquals(50004000, shown.getTrailPoints().get(1).getLatitudeE6());
		assertEquals(6, GPXUtils.retreiveOriginalObject(42, false).getTrailPoints().size());
	}

	@Test(expected = IOException.class)
	public void aFileWithoutPointsIsRefused() throws Exception {
		writeGPX(43, "<metadata><name>Empty</name></metadata>");
		GPXUtils.ConvertGPXToObject(43);
	}
}
