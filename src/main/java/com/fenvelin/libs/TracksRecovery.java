/*
 * Rebuilds the saved list of local tracks from the serialized file kept for each track in the
 * storage directory. It loads the existing locallist.o if there is one. Then, for each numerically
 * named ".o" file not already in the list, it deserializes the GPX object and copies its stats,
 * start point, author, name and description into a new Track. Names and descriptions fall back
 * through several sources, and names end with a generated label. The merged list is then written
 * back to locallist.o, even when nothing was added or the old list could not be read.
 */
package com.fenvelin.libs;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.StringUtils;
import com.fenvelin.parser.GPXHandler;
import com.fenvelin.parser.GPXHandlerImpl;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GPXParser;
import com.fenvelin.parser.GPXRoute;
import com.fenvelin.parser.GPXTrack;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * Rebuilds the list of local tracks (locallist.o) from the serialized track files
 * found in the storage directory, and saves it as a simple Tracks object.
 */
public class TracksRecovery {
	
	public static void recoverLocalTracksList(){
		// We first try to get the list of possessed tracks we had before
		File locallistfile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "locallist.o");
		Tracks localTracks = null;
		
		if (locallistfile.exists()){
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(locallistfile));
				// If the list is missing or cannot be read, localTracks stays null and an empty
				// Tracks is used, so every track file is rebuilt.
				localTracks = (Tracks)ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (localTracks == null){
			localTracks = new Tracks();
		}
		
		// We get all files in the storage directory
		File dir = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
		
		File[] files = dir.listFiles();
		// listFiles returns null when the directory is missing or cannot be read; then only the
		// loaded or empty list is written.
		if (files != null) {
			for (File f:files){
				// The extension test ignores case.
				if (f.getName().toLowerCase().endsWith(".o")){
					try{
						GLog.i("tracksrecovery", "processing file " + f.getName());
						
						// This is a possessed trail file
						int trail_id = Integer.parseInt(f.getName().toLowerCase().replace(".o", ""));
						
						// unless this possessed trail has been already recovered, we proceed
						if (localTracks.getTrackById(trail_id) == null){
							
							ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
							GPXObject glo = (GPXObject)ois.readObject();
							
							Track trail = new Track();
							trail.setTrailID(trail_id);
							
							// Activity, Duration, etc
							GPXTrack trk = glo.getTrack();
							
							// Stats come from the track if the object has one, otherwise from the
							// route; with neither, they are left unset.
							if (trk != null){
								GLog.i("tracksrecovery", "trk found");
								GLog.i("tracksrecovery", "activity=" + trk.getActivity());
								// The track was a trk
								trail.setActivity(trk.getActivity());
								trail.setDistance(trk.getDistance());
								// Downhill takes getThl and uphill takes getThg.
								trail.setDownhill(trk.getThl());
								trail.setUphill(trk.getThg());
								trail.setTime(trk.getDuration());
							} else {
								// The track was a rte
								GPXRoute rte = glo.getRoute();
								if (rte != null){
									GLog.i("tracksrecovery", "rte found");
									GLog.i("tracksrecovery", "activity=" + rte.getActivity());
									trail.setActivity(rte.getActivity());
									trail.setDistance(rte.getDistance());
									trail.setDownhill(rte.getThl());
									trail.setUphill(rte.getThg());
									trail.setTime(rte.getDuration());
								}
							}
							
							// Lat/lon
							Vector<GeoPointer> points = glo.getTrailPoints();
							// The start point is the first trail point in microdegree ints; with
							// no points, lat and lon are left unset.
							if (points != null && points.size()>0){
								GLog.i("tracksrecovery", "start point found");
								GeoPointer p = points.get(0);
								trail.setLat(p.getLatitudeE6());
								trail.setLon(p.getLongitudeE6());
							}
							
							// User information
							trail.setUsername(glo.getAuthor());
							// The author fills both the username and the owner.
							trail.setOwner(glo.getAuthor());
							
							// Current language
							String language = Locale.getDefault().getLanguage();
							
							// Name
							HashMap<String, String> gpxInfoName = glo.getGpxInfoName();
							// Name order: device language, then "all", then "en", then the first
							// non-blank entry in the map, then the object's own name, then the
							// name from parsing the XML again, then a generated label. Each step
							// runs only while the name is still null or blank.
							String name = gpxInfoName.get(language);
							
							if (StringUtils.nullToBlank(name).equals("")){
								name = gpxInfoName.get("all");
							}
							
							if (StringUtils.nullToBlank(name).equals("")){
								name = gpxInfoName.get("en");
							}
							
							if (StringUtils.nullToBlank(name).equals("")){
								// HashMap iteration order is not defined, so which remaining
								// language is picked here can vary.
								for (Map.Entry<String, String> entry : gpxInfoName.entrySet()){
									name = entry.getValue();
									if (!StringUtils.nullToBlank(name).equals("")){
										break;
									}
								}
							}
							
							if (StringUtils.nullToBlank(name).equals("")){
								// name was not found in GPXM data, take it from the GPXObject
								GLog.i("tracksrecovery", "name not found in GPXM data, finding it in GPXObject");
								name = glo.getName();
							}
							
							if (StringUtils.nullToBlank(name).equals("")){
								// name was not found in the GPXObject, try to get it from the XML file
								GLog.i("tracksrecovery", "name not found in GPXObject");
								try{
									GLog.i("tracksrecovery", "parsing XML file again");
									// The matching XML file shares the id, so 1234.o maps to
									// 1234.xml.
									File xmlFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + f.getName().toLowerCase().replace(".o", ".xml"));
									FileInputStream fis = new FileInputStream(xmlFile);
									InputSource is = new InputSource(fis);
									
									GPXHandler gpxh = new GPXHandlerImpl();
									GPXParser sp = new GPXParser(gpxh, null);
									sp.parse(is);
									GPXObject gpxotmp = gpxh.getGPXObject();
									GLog.i("tracksrecovery", "parsing succeeded");
									
									// Try to get name
									GPXTrack trktmp = gpxotmp.getTrack();
									if (trktmp != null){
										// The track name is tried first, then the route name.
										name = trktmp.getName();
									}
									if (StringUtils.nullToBlank(name).equals("")){
										GPXRoute rtetmp = gpxotmp.getRoute();
										if (rtetmp != null){
											name = rtetmp.getName();
										}
									}
									
								} catch(Exception e){
									// A missing or unparsable XML file is only logged; the name
									// stays blank and falls through to the label below.
									GLog.i("tracksrecovery", "parsing failed");
									e.printStackTrace();
								}
							}
							
							if (StringUtils.nullToBlank(name).equals("")){
								// name could not be found anywhere.. take the trail id
								GLog.i("tracksrecovery", "name not found by parsing XML again, setting it to the trail ID");
								// Appends the id directly to the "unknown" string, with no
								// separator added here.
								name = FenvelinApplication.getGlobalResources().getString(com.sity.R.string.unknown) + trail_id;
							}
							
							GLog.i("tracksrecovery", "name = " + name);
							
							trail.setName(name);
							
							// Description
							HashMap<String, String> gpxInfoDescr = glo.getGpxInfoDescr();
							// The description follows the same order as the name but stops at the
							// object's own description, so it may end up null or blank.
							String descr = gpxInfoDescr.get(language);
							
							if (StringUtils.nullToBlank(descr).equals("")){
								descr = gpxInfoDescr.get("all");
							}
							
							if (StringUtils.nullToBlank(descr).equals("")){
								descr = gpxInfoDescr.get("en");
							}
							
							if (StringUtils.nullToBlank(descr).equals("")){
								for (Map.Entry<String, String> entry : gpxInfoDescr.entrySet()){
									descr = entry.getValue();
									if (!StringUtils.nullToBlank(descr).equals("")){
										break;
									}
								}
							}
							
							if (StringUtils.nullToBlank(descr).equals("")){
								// descr was not found in GPXM data, take it from GPXObject
								descr = glo.getDescr();
							}							
							// The description goes into the title field.
							trail.setTitle(descr);
							
							// Reached only if every step above succeeded; an exception for this
							// file skips it, so no partial track is added.
							localTracks.addTrack(trail);
							
						} else {
							GLog.i("tracksrecovery", "already existing in list");
						}
						
					} catch(NumberFormatException nfe){
						// This was not a numeric filename, don't care
						GLog.i("tracksrecovery", "could not process file " + f.getName());
					} catch (Exception e) {
						GLog.i("tracksrecovery", "could not process file " + f.getName());
						e.printStackTrace();
					}
				}
			}
		}
		
		// The whole list has been scanned, we save the Tracks list to locallist.o
		// Note that locallist.o potentially doesn't exist
		
		try{
			// Creates locallist.o if it is absent and overwrites it otherwise.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(locallistfile));
			oos.writeObject(localTracks);
			oos.close();
			GLog.i("tracksrecovery", "local tracks list saved");
		}catch(Exception e){
			GLog.i("tracksrecovery", "local tracks list could not be saved");
			e.printStackTrace();
		}
		
	}
}
