/*
 * Fetches trail lists and trail files from the web service and stores them in the app's storage
 * directory. downloadLists saves the raw response through downloadList, parses it with
 * TracksParser into Tracks and serializes it as tracklist.o. Unless the app is a Sity tour, it
 * then does the same for the user's own list through downloadUserList, producing accountlist.o.
 * The availability checks and cleanLists operate on those two serialized files. downloadTrack
 * saves one trail's XML, and downloadTrackFeatures fetches images and criteria into a per-trail
 * folder.
 */
package com.fenvelin.libs;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.TrailsTransactionsManager;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.sityapi.SityAPITrailDetails;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.fenvelin.parser.TracksHandler;
import com.fenvelin.parser.TracksHandlerImpl;
import com.fenvelin.parser.TracksParser;
import com.fenvelin.sit.entities.CriteriaPlaces;
import com.sity.R;
import com.quatador.libs.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;

import org.xml.sax.InputSource;

public class TrailsManager {

	
	/**
	 * Checks only that the file exists, not whether it holds a readable list.
	 */
	public static boolean isUserListAvailable(){
		String filename = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "accountlist.o";
		File file = new File(filename);
		return file.exists();
	}

	public static boolean isRadiusListAvailable(){
		String filename = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "tracklist.o";
		File file = new File(filename);
		return file.exists();
	}

	/**
	 * After this, both availability checks return false until downloadLists succeeds again; the
	 * raw XML downloads are left in place.
	 */
	public static void cleanLists(){
		String filenametodelete = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "accountlist.o";
		File filetodelete = new File(filenametodelete);
		if(filetodelete.exists()){
			filetodelete.delete();
		}
		filenametodelete = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "tracklist.o";
		filetodelete = new File(filenametodelete);
		if(filetodelete.exists()){
			filetodelete.delete();
		}
	}

	/**
	 * Result codes of downloadLists: only success is 0, and every error is negative.
	 */
	public static final int DOWNLOAD_SUCCESS = 0;
	public static final int ERROR_DOWNLOADING_LISTS = -1;
	public static final int ERROR_NO_INTERNET_CONNECTION = -2;
	public static final int ERROR_TOO_LARGE_RADIUS = -3;

	public static int downloadLists(){
		GeoPoint location = ReferenceLocation.getReferenceLocation();
		// Radius is in kilometres with a default of 30; downloadList multiplies it by 1000, so 30
		// is sent as Radius=30000.
		int radius = PreferencesManager.getInstance().getIntForPreference("geotrailradius", 30);
		FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
		 int returncode = DOWNLOAD_SUCCESS; 
		 if(conn.isConnectionEnabled()){
			 try{
				 FileInputStream fis;
				 //First download tracklist
				 String filename = downloadList(location.getLatitudeE6()/1E6d, location.getLongitudeE6()/1E6d, radius); 
				 if(filename!=null){
					 //try to open response file
					 fis = new FileInputStream(new File(filename));
					 BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					 // Only the first line is read, to detect a server error message. Closing the
					 // reader closes this stream, so the file is opened again for parsing.
					 String message = br.readLine();
					 br.close();
					 // The server reports this database resource error as plain text instead of
					 // XML, and it is mapped to ERROR_TOO_LARGE_RADIUS.
					 if(message.contains("Database error : Ressources internes du processeur de requêtes insuffisantes")){
						 returncode = ERROR_TOO_LARGE_RADIUS;
					 }else{
						 fis = new FileInputStream(new File(filename));
						 InputSource is = new InputSource(fis);
						 TracksHandler handler = new TracksHandlerImpl();
						 TracksParser tracksParser = new TracksParser(handler, null);
						 tracksParser.parse(is);
						 Tracks tracks = handler.getTracks();
						 // filename is reused here for the serialized output, which replaces any
						 // earlier tracklist.o.
						 filename = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "tracklist.o";
						 ObjectOutputStream oos;
						 oos = new ObjectOutputStream(new FileOutputStream(new File(filename)));
						 oos.writeObject(tracks);
						 oos.close();
					 }
				 }else{
					 returncode = ERROR_DOWNLOADING_LISTS;
				 }
			 }catch(Exception e){
				 e.printStackTrace();
				 returncode = ERROR_DOWNLOADING_LISTS;
			 }
			 //Then download account list when not a Sity tour
			  if(returncode==0 && !ApplicationSettingsManager.isSityTour()){
					 try{
						 Tracks tracks;
						 String filename;
						String username = PreferencesManager.getInstance().getStringForPreference("username", "");
						String password = PreferencesManager.getInstance().getStringForPreference("password", "");
						filename = downloadUserList(username, password);
						if(filename!=null){
							FileInputStream fis = new FileInputStream(new File(filename));
							InputSource is = new InputSource(fis);
							TracksHandler handler = new TracksHandlerImpl();
							TracksParser tracksParser = new TracksParser(handler, null);
							tracksParser.parse(is);
							tracks = handler.getTracks();
							filename = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "accountlist.o";
							ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(filename)));
							oos.writeObject(tracks);
							oos.close();
						}else{
							// A null path means downloadUserList could not connect or could not
							// write the file.
							returncode = ERROR_DOWNLOADING_LISTS;
						}
					 }catch(Exception e){
						 e.printStackTrace();
						 returncode = ERROR_DOWNLOADING_LISTS;
					 }
			   }
		}else{
			returncode = ERROR_NO_INTERNET_CONNECTION;
		}
		return returncode;
	}
	
	/**
	 * Returns the path of the saved tracklist.xml, or null if creating the storage directory
	 * throws, the connection fails or writing fails.
	 */
	public static String downloadList(double latitude, double longitude, int radius){
		String s = null;
		InputStream in = null;
		boolean networkError = false;
		try{
			File root = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
			root.mkdir();
		}catch(Exception e){return s;}
		try{
			URL u;	
			// Tour-specific builds query by tour account, with one of three forms: password, paid
			// or public. Otherwise the query is a geographic search by radius in metres, latitude
			// and longitude. All forms send the default locale's language.
			if(ApplicationSettingsManager.isSityTourSpecific()){;
				if(ApplicationSettingsManager.getStringForSetting("sitytour_password") != null && !ApplicationSettingsManager.getStringForSetting("sitytour_password").equals("")){
					u = new URL("https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/SearchTrails.ashx?Username=" + ApplicationSettingsManager.getStringForSetting("sitytour_username") + "&Password=" + ApplicationSettingsManager.getStringForSetting("sitytour_password") + "&Lang=" + Locale.getDefault().getLanguage());
				}else{ //no password
					if(ApplicationSettingsManager.getBooleanForSetting("is_purchase_needed")){
						u = new URL("https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/SearchTrails.ashx?Username=" + ApplicationSettingsManager.getStringForSetting("sitytour_username") + "&paid=true&Lang=" + Locale.getDefault().getLanguage());
					}else{
						u = new URL("https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/SearchTrails.ashx?Username=" + ApplicationSettingsManager.getStringForSetting("sitytour_username") + "&public=true&Lang=" + Locale.getDefault().getLanguage());						
					}
				}
			}else{
				String url = "https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/SearchTrails.ashx?Radius=" + radius*1000 + "&Lat=" + latitude + "&Lng=" + longitude + "&Lang=" + Locale.getDefault().getLanguage();
				// The demo_content preference adds the demodata flag to the geographic search
				// only.
				if(FenvelinApplication.getPreferences().getBoolean("demo_content", false))
					url += "&demodata=true";
					u = new URL(url);
			}
			// log without the query, which may hold credentials
			System.out.println(u.getProtocol() + "://" + u.getHost() + u.getPath());
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			in = c.getInputStream();
		}catch(Exception e){
			e.printStackTrace();
			networkError = true;
		} 
		// in is set only when no exception occurred, so this block never reads from a null stream.
		if(!networkError){
			try{
				File file = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "tracklist.xml");
				// createNewFile does nothing if the file exists, and the FileOutputStream
				// truncates it, so each download replaces the previous tracklist.xml.
				file.createNewFile();
			    //this will be used to write the downloaded data into the file we created
			    FileOutputStream f = new FileOutputStream(file);
			    //this will be used in reading the data from the internet
			    byte[] buffer = new byte[1024];
			    //variable to store the length of the currently read data
			    int len1 = 0;
			    //the loop that reads and saves the data in our buffer
			    while ((len1 = in.read(buffer)) != -1) {
			        f.write(buffer, 0, len1);
			    }
			    f.close();
			    s = file.toString();
			    return s;
			}catch(Exception e){
				 e.printStackTrace();
				 s = null;
			}
		}
		return s;
	}

	/**
	 * Works like downloadList, but always sends the given username and password URL-encoded, and
	 * saves to userlist.xml. Returns its path, or null on failure.
	 */
	public static String downloadUserList(String username, String password){
		String s = null;
		InputStream in = null;
		boolean networkError = false;
		try{
			File root = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
			root.mkdir();
		}catch(Exception e) {return s;}
		try{
			URL u = new URL("https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/SearchTrails.ashx?Username=" + URLEncoder.encode(username, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&Lang=" + Locale.getDefault().getLanguage());
			// log without the query, which holds credentials
			System.out.println(u.getProtocol() + "://" + u.getHost() + u.getPath());
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			in = c.getInputStream();
		}catch(Exception e){
			e.printStackTrace();
			networkError = true;
		} 
		if(!networkError){
			try{
				File file = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "userlist.xml");
				file.createNewFile();
			    //this will be used to write the downloaded data into the file we created
			    FileOutputStream f = new FileOutputStream(file);
			    //this will be used in reading the data from the internet
			    byte[] buffer = new byte[1024];
			    //variable to store the length of the currently read data
			    int len1 = 0;
			    //the loop that reads and saves the data in our buffer
			    while ((len1 = in.read(buffer)) != -1) {
			        f.write(buffer, 0, len1);
			    }
			    f.close();
			    s = file.toString();
			}catch(Exception e){
				 e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * Unlike the list downloads, failures propagate to the caller as IOException. The response is
	 * saved under the trail ID, so trail 123 is written to 123.xml.
	 */
	public static void downloadTrack(Context context, Track tr) throws IOException{
		 int track = tr.getTrailID();
			File root = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
			root.mkdir();
			SharedPreferences settings = FenvelinApplication.getPreferences();
			String username = settings.getString("username", "");
			String password = settings.getString("password", "");
			// The transaction ID is sent only in the branch that uses the user's own credentials.
			int id_transaction = TrailsTransactionsManager.getTransactionIDForTrail(track);
			URL u;
			// Tour-specific builds that need no purchase use the tour's stored account. All other
			// cases use the user's saved credentials plus the transaction ID.
			if(ApplicationSettingsManager.isSityTourSpecific() && !ApplicationSettingsManager.getBooleanForSetting("is_purchase_needed"))
					u = new URL("https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/DownloadTrack.ashx?TrailID=" + track + "&Username=" + ApplicationSettingsManager.getStringForSetting("sitytour_username") + "&Password=" +ApplicationSettingsManager.getStringForSetting("sitytour_password"));
			else{
				u = new URL("https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/DownloadTrack.ashx?TrailID=" + track + "&Username=" + URLEncoder.encode(username, "UTF-8") + "&Password=" + URLEncoder.encode(password, "UTF-8") + "&id_transaction=" + id_transaction);
			}
			// log without the query, which holds credentials
			System.out.println(u.getProtocol() + "://" + u.getHost() + u.getPath());
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(true);
			c.connect();
			InputStream in = c.getInputStream();
					File file = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + track + ".xml");
					file.createNewFile();
				    //this will be used to write the downloaded data into the file we created
				    FileOutputStream f = new FileOutputStream(file);
				    //this will be used in reading the data from the internet
				    byte[] buffer = new byte[1024];
				    //variable to store the length of the currently read data
				    int len1 = 0;
				    //the loop that reads and saves the data in our buffer
				    while ((len1 = in.read(buffer)) != -1) {
				        f.write(buffer, 0, len1);
				    }
				    f.close();
				
	}
	
	/**
	 * Downloads avatar and other resources to display trail.
	 * @param tr
	 */
	public void downloadTrackFeatures(Track tr){
		// The avatar and the trail resources are in separate try blocks, so a failed avatar does
		// not stop the rest. Inside the second block, the first failure skips every later step.
		try{
			String track_username = tr.getUsername();
			File dir = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "avatars");
			if(!dir.exists()) dir.mkdir();
			File avatarFile = new File(dir, track_username + ".png");
			String dirPath = dir.getCanonicalPath() + File.separator;
			// Comparing canonical paths rejects usernames such as "../x" that would resolve
			// outside the avatars directory.
			if(!avatarFile.getCanonicalPath().startsWith(dirPath)){
				throw new IOException("Invalid avatar name: " + track_username);
			}
			HttpUtils.downloadFile("https://storage.example/avatars/" + track_username + ".png", avatarFile.getPath());
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			File minimapFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + tr.getTrailID() + File.separator + "_minimap.png");
			// mkdirs creates the trail's folder when it is missing, before any image is written
			// into it.
			minimapFile.getParentFile().mkdirs(); // the trail's folder exists only if its GPX has medias
			// Removes any earlier minimap before fetching a new one, and the same is done for the
			// elevation and balise images below.
			FileUtils.deleteFile(minimapFile);
			HttpUtils.downloadFile("https://www.hiking.example/tours/minimap-" + tr.getTrailID() + ".png", minimapFile.getAbsolutePath());
			//Now save elevation profile file
			File elevationFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + tr.getTrailID() + File.separator + "_elevation.png");
			FileUtils.deleteFile(elevationFile);
			// The elevation profile is requested as a 300 by 200 image.
			HttpUtils.downloadFile("https://www.hiking.example/FenvelinTrails/ProfileServlet?trailid=" + tr.getTrailID() + "&width=300&height=200&source=google&lang=fr&out=image&lang=fr", elevationFile.getAbsolutePath());
			//Now baliseFile
			SityAPITrailDetails trailDetails = SityAPI.getTrailDetails(tr.getTrailID());
			File baliseFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + tr.getTrailID() + File.separator + "_balise.png");
			FileUtils.deleteFile(baliseFile);
			HttpUtils.downloadFile("https://www.hiking.example/FenvelinWS/DownloadMedia.ashx?TrailID=" + tr.getTrailID() + "&Media=balise.png", baliseFile.getAbsolutePath());
			//now criterias
			Collection<CriteriaPlaces> theCriterias = trailDetails.getSitData().getCriteriaPlacesCollection();
			// The trail's criteria collection is serialized as _criterias.o inside the trail
			// folder.
			File criteriaFile = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + tr.getTrailID() + File.separator + "_criterias.o");
			FileOutputStream fos = new FileOutputStream(criteriaFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(theCriterias);
			oos.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
