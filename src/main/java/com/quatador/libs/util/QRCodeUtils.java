/*
 * Classifies scanned QR code text by its URL prefix, extracts a trail id or action key from such
 * URLs, and fetches and stores trails. GetTypeResult returns one of the QR_ constants. getTrailID
 * yields an id that readWebTrackObject sends to the search web service, whose XML reply is parsed
 * into a Track. SaveTrackToLocalList then appends that Track to a serialized Tracks list in
 * tracklist.o. Both storage methods build their paths from StorageOptions and S, so they share one
 * directory.
 */
package com.quatador.libs.util;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.fenvelin.parser.TracksHandler;
import com.fenvelin.parser.TracksHandlerImpl;
import com.fenvelin.parser.TracksParser;
import com.sity.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.xml.sax.InputSource;

public class QRCodeUtils {
	
	// on a une action (site) specifique (ex : site, action normale ...)
	public static final int QR_TYPE_ACTION = 1;
	// on a une trail (site)
	public static final int QR_TRAIL = 2;
	// on a un site internet
	public static final int QR_CLASSIC_WEBSITE = 3;
	// on ne sait pas
	public static final int QR_UNKNOWN = 4;
	
	public static final int QR_TRAILS_CATALOG = 5;
	

	public QRCodeUtils() {
	}
	
	public static int GetTypeResult(String result)
	{
		int ret = QR_UNKNOWN;
		if(result.startsWith("http://www.trailsite.example/tours/rando") || result.startsWith("https://www.trailsite.example/tours/rando"))
		{
			ret = QR_TRAIL;
		}
		else if(result.startsWith("http://www.toursite.example/tours/rando") || result.startsWith("https://www.toursite.example/tours/rando"))
		{
			ret = QR_TRAIL;
		}
		else if(result.startsWith("http://qr.mapservice.example/") || result.startsWith("https://qr.mapservice.example/"))
		{
			ret = QR_TYPE_ACTION;
		}
		else if(result.startsWith("http://www.tours-portal.example/tours/user") || result.startsWith("https://www.tours-portal.example/tours/user"))
		{
			ret = QR_TRAILS_CATALOG;
		}
		else
		{ 
			if(result.startsWith("http://") || result.startsWith("https://") || result.startsWith("www."))
				ret = QR_CLASSIC_WEBSITE;
		}
		return ret;
		
		
		
	}
	
	/**
	 * Takes the text after the last hyphen and before its first dot. For example, "walk-1234.html"
	 * splits to "1234.html", then "1234", giving 1234. A missing or non-numeric part, or any other
	 * exception, returns 0.
	 */
	public static int getTrailID(String url)
	{
		int i = 0;
		try {
			String[] temp = (url.split("-"));
			String stringtrailid = ((temp[temp.length-1]).split("\\."))[0];
			i = Integer.parseInt(stringtrailid);
		}
		catch(Exception e) {}
			
		return i;
	}
	
	public static String getActionPart(String url)
	{		
		// Strips the action host prefix and turns the remaining slashes into underscores, so "a/b"
		// after the host becomes "a_b".
		return url.replace("https://qr.mapservice.example/", "").replace("/","_");

	}
	
	
	public static Track readWebTrackObject(int id)
	{
		Track track = null;
		try
		{
	        //creer un répertoire
	        File root = new File(StorageOptions.getCurrentStoragePath() +  File.separator + S.getStorageDirName());
	        // Any exception while preparing the storage directory returns null before any network
	        // call is made.
	        root.mkdirs();
		}
		catch(Exception e)
		{
			return track;
		};
		
		
		try {
			
			// Asks the service for a single trail by id, in the device's language.
			URL u = new URL(
					"https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/SearchTrails.ashx?byId=" + id + "&Lang=" + Locale.getDefault().getLanguage());
			System.out.println(u.toString());
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			InputStream in = c.getInputStream();
			
			InputSource is = new InputSource(in);					        
			TracksHandler handler = new TracksHandlerImpl();
			TracksParser tracksParser = new TracksParser(handler,null);
			tracksParser.parse(is);
			
			
			// Only the first parsed track is kept. Any exception while connecting or parsing is
			// printed, and the method returns null.
			track = handler.getTracks().getTrack(0);
			
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }		
		
		return track;
	}
	
	
	/**
	 * Reads the existing list, or creates an empty file on first use. It writes the list back only
	 * when no entry shares the track's trail id. Returns false when the path setup or the read
	 * throws; exceptions while writing are only printed, so true is still returned.
	 */
	public static boolean SaveTrackToLocalList(Track track)
	{
		boolean ret = false;
		try
		{
			File file = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "tracklist.o");
			Tracks tracks = new Tracks();
							
			try 
			{				
				// A freshly created file is empty, so reading is skipped and the new empty Tracks
				// is used.
				if (!file.exists()) file.createNewFile();
				else
				{				
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
					tracks = (Tracks)ois.readObject();
					ois.close();
				}				
			}
			catch (Exception e2) {
				e2.printStackTrace();
				return ret;
			}
			
			
			try
			{
				// The output stream is opened only inside this branch, so a duplicate trail id
				// leaves the file untouched.
				if (tracks.getTrackById(track.getTrailID()) == null)
				{
					//ajoute la track ici
					ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
					
					tracks.addTrack(track);
					oos.writeObject(tracks);
					oos.close();				
				}
			}
			catch(Exception e2) {
				e2.printStackTrace();
			}
			
			ret = true;
		}		
		catch(Exception e) {}
		return ret;
	}

}
