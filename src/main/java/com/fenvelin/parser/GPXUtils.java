/*
 * Turns a trail's GPX file into a GPXObject and caches it. ConvertGPXToObject parses the file,
 * downloads linked medias and serialises the result, while the retreive methods read the cache
 * first and convert only on a miss. All paths come from the current storage path and storage
 * directory name, so a change of storage points these methods at other files.
 */
package com.fenvelin.parser;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.util.HttpUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * A trail's files in the storage folder: &lt;id&gt;.xml is its GPX file, &lt;id&gt;.o the GPXObject read
 * from it, &lt;id&gt;/ the medias of its points of interest.
 */
public class GPXUtils {

	/** Tolerance (degrees) of the simplification of displayed trails, as LocationPath uses. */
	private static final double SIMPLIFY_TOLERANCE = 0.00005;

	/**
	 * Recomputed on every call, so each call follows the current storage choice.
	 */
	private static String storageDir() {
		return StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName();
	}

	public static String getGPXTrackPathForID(int trailID) {
		return storageDir() + File.separator + trailID + ".xml";
	}

	/**
	 * Reads &lt;id&gt;.xml, fetches the medias its points of interest link to on the web into
	 * &lt;id&gt;/ (their urls then give those files), saves the result as &lt;id&gt;.o and returns it.
	 * A file that is not XML, or holds neither trail points nor points of interest, is refused.
	 */
	public static GPXObject ConvertGPXToObject(int trailID) throws Exception {
		GPXHandler handler = new GPXHandlerImpl();
		FileInputStream fis = new FileInputStream(getGPXTrackPathForID(trailID));
		try {
			// A null resolver keeps external entities empty, and the stream is closed even when
			// parsing throws.
			new GPXParser(handler, null).parse(new InputSource(fis));
		} finally {
			fis.close();
		}
		GPXObject obj = handler.getGPXObject();
		if (obj.getTrailPoints().isEmpty() && obj.getPoints().isEmpty())
			throw new IOException("no trail in " + getGPXTrackPathForID(trailID));
		obj.trailID = trailID;
		File mediaDir = new File(storageDir(), String.valueOf(trailID));
		for (PointOfInterest poi : obj.getPoints()) {
			for (MediaPoint media : poi.getMedias()) {
				String url = media.getUrl();
				if (url != null && url.startsWith("http")) {
					// The file name is the url's last segment, with every character other than
					// letters, digits, '_', '.' and '-' replaced by '_'. For example, "photo
					// 1.jpg?v=2" gives "photo_1.jpg_v_2". Two urls with the same last segment
					// share one file.
					File file = new File(mediaDir, url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_"));
					mediaDir.mkdirs();
					// An existing non-empty file is reused, so converting again does not download
					// it again.
					if (!file.exists() || file.length() == 0)
						HttpUtils.downloadFile(url, file.getPath());
					// From here on the media's url is the local path, which is what the saved .o
					// keeps and what PointOfInterest's dialog opens.
					media.setUrl(file.getPath());
				}
			}
		}
		// Written only after the downloads, so a failure before this point leaves no .o and the
		// next read converts again.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(storageDir(), trailID + ".o")));
		try {
			oos.writeObject(obj);
		} finally {
			oos.close();
		}
		return obj;
	}

	/** The trail as saved, simplified for display; converted from its GPX file when not saved yet. */
	public static GPXObject retreiveObject(int trailID) {
		return retreiveObject(trailID, true, true);
	}

	/**
	 * The saved trail, its points simplified (Douglas-Peucker) when simplify is set; when it is
	 * not saved yet and convert is set, it is read from its GPX file. Null when it can't be had.
	 */
	public static GPXObject retreiveObject(int trailID, boolean simplify, boolean convert) {
		GPXObject obj = retreiveOriginalObject(trailID, convert);
		// Trails of two points or fewer are kept as they are.
		if (obj != null && simplify && obj.trailPoints.size() > 2) {
			Coordinate[] coords = new Coordinate[obj.trailPoints.size()];
			for (int i = 0; i < coords.length; i++)
				coords[i] = new Coordinate(obj.trailPoints.get(i).getLongitude(), obj.trailPoints.get(i).getLatitude(), i);
			// The tolerance is in degrees because x is longitude and y is latitude.
			Coordinate[] kept = DouglasPeuckerSimplifier.simplify(new GeometryFactory().createLineString(coords), SIMPLIFY_TOLERANCE).getCoordinates();
			Vector<GeoPointer> points = new Vector<GeoPointer>(kept.length);
			for (Coordinate c : kept)
				points.add(obj.trailPoints.get((int) c.z));
			// Only the object just read is changed; the .o on disk keeps every point.
			obj.trailPoints = points;
		}
		return obj;
	}

	/** The saved trail with all its points; see retreiveObject for convert. */
	public static GPXObject retreiveOriginalObject(int trailID, boolean convert) {
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(new File(storageDir(), trailID + ".o")));
			try {
				return (GPXObject) ois.readObject();
			} finally {
				ois.close();
			}
		} catch (Exception e) {
			// Any read failure, whether a missing file, a bad stream or a changed class, returns
			// null unless convert is set.
			if (!convert)
				return null;
		}
		try {
			return ConvertGPXToObject(trailID);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
