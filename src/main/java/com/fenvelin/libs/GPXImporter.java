/*
 * Imports GPX files as local trails. Each file is placed in storage as <trailid>.xml, parsed by
 * GPXUtils, summarized into a Track (name, first point, path length) and appended to the
 * serialized Tracks list in locallist.o. importSingleGPXFile handles one file and returns its
 * trail id. importGPXFiles moves every .gpx file out of the gpx_import folder and updates the
 * counters read through the getters. The list is rewritten after each track, so a failure midway
 * keeps the tracks saved before it.
 */
package com.fenvelin.libs;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXUtils;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.quatador.libs.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class GPXImporter
{

	/**
	 * Counts since the last importGPXFiles reset; importSingleGPXFile also increments
	 * importedfiles on success.
	 */
	private static int importedfiles = 0;
	
	private static int failedfiles = 0;
	
	public static int importSingleGPXFile(final String path)
	{
		int trailid = 0;
		try
		{
			// A missing list is replaced by an empty one; an unreadable list fails the import so
			// earlier entries are not overwritten.
			File trackslistfile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "locallist.o");
			Tracks tracks = null;
			if (trackslistfile.exists())
			{
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(trackslistfile));
				tracks = (Tracks) ois.readObject();
				ois.close();
			}
			else
			{
				tracks = new Tracks();
			}	

			File gpxfile = new File(path);
			String filename = gpxfile.getName();
			// The id is taken before addTrack, while the new track is not yet in the list.
			trailid = tracks.getNextLocalTrailId();
			
			GLog.i("filetoopen","srcgpxgile=" + gpxfile.getAbsolutePath());
			
			File destgpxfile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + trailid + ".xml");
			
			GLog.i("filetoopen","destgpxgile=" + destgpxfile.getAbsolutePath());
			
			// The copy is made before parsing because the converter receives only the trail id.
			FileUtils.copyFile(gpxfile, destgpxfile);

			GPXObject gpxobject = GPXUtils.ConvertGPXToObject(trailid);
			Track newtrack = new Track();
			newtrack.setTrailID(trailid);
			// The name is the text before the matched extension, e.g. walk.gpx gives walk. A name
			// ending in none of the three spellings is split on \\.Gpx; if that does not occur,
			// the name is kept whole, e.g. track.xml.
			String split_string = null;
			if (filename.endsWith(".gpx"))
				split_string = "\\.gpx";
			else if (filename.endsWith(".GPX"))
				split_string = "\\.GPX";
			else
				split_string = "\\.Gpx";
			newtrack.setName(filename.split(split_string)[0]);
			newtrack.setTitle(FenvelinApplication.getApplication().getString(com.sity.R.string.imported_trail_description));
			Vector<GeoPointer> trailpoints = gpxobject.getTrailPoints();
			int ntrailpoints = trailpoints.size();
			// With no points, no position or distance is set; a single point sets the position but
			// leaves distance unset.
			if (ntrailpoints > 0)
			{
				newtrack.setLat(trailpoints.get(0).getLatitudeE6());
				newtrack.setLon(trailpoints.get(0).getLongitudeE6());
				if (ntrailpoints > 1)
				{
					// Distance is the sum of distanceBetween over consecutive points, truncated to
					// int when stored.
					double distance = 0;
					for (int i = 0; i < ntrailpoints - 1; i++)
					{
						GeoPointer gp1 = trailpoints.get(i);
						GeoPointer gp2 = trailpoints.get(i + 1);
						distance += GeoUtils.distanceBetween(gp1.getLatitude(), gp1.getLongitude(), gp2.getLatitude(), gp2.getLongitude());
					}
					newtrack.setDistance((int) distance);
				}
			}
			tracks.addTrack(newtrack);
			importedfiles++;
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(trackslistfile));
			oos.writeObject(tracks);
			oos.close();
			
			// Only a source inside the app's storage folder is deleted after import; a file from
			// elsewhere is left in place.
			if(path.startsWith(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName()))
			{
				gpxfile.delete();
				GLog.i("filetoopen", "deleting file " + path);
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception makes the method return 0 instead of a trail id.
			trailid = 0;
		}
		return trailid;
	}
	
	public static int getImportedfiles()
	{
		return importedfiles;
	}
	
	public static int getFailedfiles()
	{
		return failedfiles;
	}
	

	public static void importGPXFiles()
	{
		importedfiles = 0;
		failedfiles = 0;
		File trackslistfile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "locallist.o");
		Tracks tracks = null;
		if (trackslistfile.exists())
		{
			try
			{
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(trackslistfile));
				tracks = (Tracks) ois.readObject();
				ois.close();
			}
			catch (Exception e)
			{
				// An unreadable list aborts the whole batch, leaving both counters at 0 and every
				// file in gpx_import.
				return;
			}
		}
		else
		{
			tracks = new Tracks();
		}

		File gpximportdir = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "gpx_import");
		// list() returns null if gpx_import does not exist, which is treated as an empty folder.
		String[] files = gpximportdir.list();
		if (files == null)
			files = new String[0];
		for (String filename : files)
		{
			GLog.i("GPXImporter",filename);
			// The filter is case-insensitive, but the split below knows only three spellings, so
			// x.gPx keeps its full name.
			if (filename.toLowerCase().endsWith(".gpx"))
			{
				try
				{
					int trailid = tracks.getNextLocalTrailId();
					File srcgpxfile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "gpx_import" + File.separator + filename);
					File destgpxfile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + trailid + ".xml");
					// The file is moved rather than copied, so it leaves gpx_import even if
					// parsing then fails and failedfiles is incremented.
					srcgpxfile.renameTo(destgpxfile);

					GPXObject gpxobject = GPXUtils.ConvertGPXToObject(trailid);
					Track newtrack = new Track();
					newtrack.setTrailID(trailid);
					String split_string = null;
					if (filename.endsWith(".gpx"))
						split_string = "\\.gpx";
					else if (filename.endsWith(".GPX"))
						split_string = "\\.GPX";
					else
						split_string = "\\.Gpx";
					newtrack.setName(filename.split(split_string)[0]);
					newtrack.setTitle(FenvelinApplication.getApplication().getString(com.sity.R.string.imported_trail_description));
					Vector<GeoPointer> trailpoints = gpxobject.getTrailPoints();
					int ntrailpoints = trailpoints.size();
					if (ntrailpoints > 0)
					{
						newtrack.setLat(trailpoints.get(0).getLatitudeE6());
						newtrack.setLon(trailpoints.get(0).getLongitudeE6());
						if (ntrailpoints > 1)
						{
							double distance = 0;
							for (int i = 0; i < ntrailpoints - 1; i++)
							{
								GeoPointer gp1 = trailpoints.get(i);
								GeoPointer gp2 = trailpoints.get(i + 1);
								distance += GeoUtils.distanceBetween(gp1.getLatitude(), gp1.getLongitude(), gp2.getLatitude(), gp2.getLongitude());
							}
							newtrack.setDistance((int) distance);
						}
					}
					tracks.addTrack(newtrack);
					GLog.i("GPXImporter", "fichier import\u00e9");
					importedfiles++;
					ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(trackslistfile));
					oos.writeObject(tracks);
					oos.close();
					GLog.i("GPXImporter", "liste sauv\u00e9e");
				}
				catch (Exception e)
				{
					failedfiles++;
					GLog.i("GPXImporter", "fichier non import\u00e9");
					e.printStackTrace();
				}
				System.gc();
			}
		}
		// The final write also creates an empty locallist.o when no list existed and nothing was
		// imported.
		try
		{
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(trackslistfile));
			oos.writeObject(tracks);
			oos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
