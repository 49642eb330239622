/*
 * Holds application-wide static state and constants shared across screens. Cache folder and
 * database names are derived from one stored setting. A small menu stack is kept through
 * currentMenu and menuhistory, which only setCurrentMenu and popLastMenu change. Helpers map
 * localized labels to numeric codes and compute great-circle distances. Parallel resource-id
 * arrays feed icon and label lists, and closeDatabases closes each manager's database in turn.
 */
package com.fenvelin.globals;

import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.SentTrailsManager;
import com.fenvelin.libs.managers.TrailMapsManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.places.GenericPlace;
import com.fenvelin.libs.tagpoint.FlagsManager;
import com.sity.R;

import java.util.ArrayList;
import java.util.Vector;

/** 
 * Gestion de valeurs qui vont loin...
 *  
 */
public class S {

	/**
	 * Starts as None until code elsewhere assigns Place.
	 */
	public static DataSourceFlagType dataSourceFlagType = DataSourceFlagType.None;
	
	
	// Getters des noms de dossier et base pour le cache de cartes.
	public static String getStorageDirName()
	{
		return ApplicationSettingsManager.getStringForSetting("storage_dir_name");
	}
	/**
	 * Both getCacheDirName and getCacheDatabaseName read the same boolean setting, so they switch
	 * together: true gives "mapscache" with "mapscache.db", false gives "cache" with
	 * "geoportailfiles.db".
	 */
	public static String getCacheDirName()
	{
		return (ApplicationSettingsManager.getBooleanForSetting("is_maps_database_new_format")?"mapscache":"cache");
	}
	public static String getCacheDatabaseName()
	{
		return (ApplicationSettingsManager.getBooleanForSetting("is_maps_database_new_format")?"mapscache.db":"geoportailfiles.db");
	}


	// Historique des menus visites (hors "Carte")
	public static Vector<String> menuhistory = new Vector<String>();

	

	/** Calcule la distance en metre entre 2 points lat/lon passes en radians */
	public static double distance(double lat1, double lon1, double lat2, double lon2)
	{
		// Example: two points on the equator 0.001 rad of longitude apart give acos(cos 0.001) =
		// 0.001, times 6371000, about 6371 m.
		int R = 6371000; // metres
		// Spherical law of cosines on a sphere of radius R. Inputs must be in radians; passing
		// degrees gives wrong results. The acos argument is kept within [-1, 1] so that rounding for
		// nearly identical points cannot give NaN.
		return Math.acos(Math.max(-1.0, Math.min(1.0, Math.sin(lat1)*Math.sin(lat2)+Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1))))*R;	
	}


	/**
	 * 1204 is also the value of OSM_DEFAULT and AT_AERIAL_PHOTOS, so these codes cannot be told
	 * apart by value alone.
	 */
	public static final int SC_EXP_CLASSIQUE = 1204;
	public static final int SC_EXP_STANDARD = 1205;

	  public static enum DataSourceFlagType
	  {
	    None,
	    Place
	  }
	  
	  
	  /**
	   * Compares against strings from the current app resources, so the input must be in the
	   * language the app is showing. Matches return 0 (very easy) up to 4 (very difficult);
	   * anything else gives -1. A null argument throws, because equals is called on it.
	   */
	  public static int getDifficultyForString(String difficulty) {
		  if (difficulty.equals( FenvelinApplication.getApplication().getString(R.string.veryeasy) ) ) return 0; 
		  else if (difficulty.equals( FenvelinApplication.getApplication().getString(R.string.easy) ) ) return 1;
		  else if (difficulty.equals( FenvelinApplication.getApplication().getString(R.string.medium) ) ) return 2;	
		  else if (difficulty.equals( FenvelinApplication.getApplication().getString(R.string.difficult) ) ) return 3;
		  else if (difficulty.equals( FenvelinApplication.getApplication().getString(R.string.verydifficult) ) ) return 4;
		  return -1;
	  }
	  public static int getStatusForString(String status) {
		  // Only the private-status label gives 1; any other text, including unknown text, gives
		  // 3.
		  if (status.equals( FenvelinApplication.getApplication().getString(R.string.status_private) ) ) return 1; else return 3;
	  }
	  
	/**
	 * The codes are not in list order: running gives 4 and biking gives 5. They also differ from
	 * positions in mTypeStrings. Text that matches no label gives 0.
	 */
	public static int getActivityForString(String activity) {
		 if (activity.equals( FenvelinApplication.getApplication().getString(R.string.walk) ) )	return 1;  
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.running) ) ) return 4;
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.nordicwalk) ) ) return 10;	
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.biking) ) ) return 5;
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.vtt) ) ) return 2;
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.motor) ) ) return 14;	
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.horse) ) ) return 7;
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.sky) ) ) return 6;
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.raket) ) ) return 8;	
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.viaferrata) ) ) return 12;
		  else if (activity.equals( FenvelinApplication.getApplication().getString(R.string.roller) ) ) return 9;
		  return 0;
	}
	
	public static String getLangForString(String lang) {
		// Exact, case-sensitive match on five language names; any other value, including other
		// languages, falls back to "all".
		if (lang.equals("Franais")) return "fr";
		else if (lang.equals("English")) return "en";	
		else if (lang.equals("Nederlands")) return "nl";
		else if (lang.equals("Deutsch")) return "de";
		else if (lang.equals("Italiano"))return "it";
		return "all";
	}

	// Pas de decalage, quelle que soit la taille de l'affichage
	public static double getOffsetForDisplayable(int width, int height)
	{
		return 0.0;
	}

	public static String getCurrentMenu()
	{
		return currentMenu;
	}
	
	/* Constantes */
	public static final int TRACKSPEC = 100000;
	/**
	 * RIGHT, MID and LEFT are consecutive from 800.
	 */
	public static final int RIGHT = 800;
	public static final int MID = 801;
	public static final int LEFT = 802;
	
	public static final int SETTINGS = 101;
	public static final int MAP = 100;
	public static final int VOICES = 103;
	public static final int GPS = 104;
	public static final int LOG = 105;
	public static final int REG = 106;
	public static final int RESOLUTION = 107;
	public static final int SEARCH = 108;
	public static final int SOUND = 109;
	public static final int UNITS = 110;
	public static final int WEIGHT = 111;
	public static final int GOOGLECHANGE = 112;
	public static final int GEOCHANGE = 113;
	public static final int WEB = 114;
	public static final int BUY = 115;
	public static final int ACCEPT = 116;
	public static final int CHANGE = 117;
	public static final int CACHE = 118;
	public static final int PUB = 119;
	public static final int ABOUT = 102;
	public static final int AREADL = 121;
	public static final int BUYGEOPORTAILINTRO = 122;
	public static final int SPLASH = 123;
	public static final int GPSINFO = 124;
	public static final int NOSLEEP = 125;
	public static final int LANG = 126;
	public static final int CHRONOINFO = 129;
	public static final int POISCREEN = 140;
	public static final int CAMSCREEN = 141;
	public static final int QRCODE = 142; 
	public static final int AUGMENTEDREALITY = 143; 
	public static final int WIKILANG = 144; 
	public static final int TRAILSDISPLAYPREFSSCREEN = 145; 
	public static final int MENUSCREEN = 147; 
	public static final int DEMOPREFSSCREEN = 148; 
	public static final int STARTPREFSCREEN = 1006; 
	public static final int DIVERSPREFSCREEN = 1007; 
	public static final int INVITEFRIENDS = 1005; 
	 
	
	public static final int DEBUGSCREEN = 1008;
	public static final int ANALYZEQR = 1009;
	public static final int TRAILSCATALOG = 1010;

	
	
	
	public static final int NO_VALID_CONNECTION = 1102;
	public static final int VALID_CONNECTION = 1101;
	public static final int GEOPORTAIL_SERVER_NOT_READY = 1103;
	
	
	/**
	 * Track list types step by 200: left 200, right 400, mid 600.
	 */
	public static final int TRAKSLISTTYPERIGHT = 400;
	public static final int TRAKSLISTTYPELEFT = 200;
	public static final int TRAKSLISTTYPEMID = 600;
	
	/**
	 * Each high track type is its low value plus 12; for example TRAKTYPEHIGHRIGHT 512 is 500 +
	 * 12.
	 */
	public static final int TRAKTYPELOWRIGHT = 500;
	public static final int TRAKTYPEHIGHRIGHT = 512;
	public static final int TRAKTYPELOWLEFT = 300;
	public static final int TRAKTYPEHIGHLEFT = 312;
	public static final int TRAKTYPELOWMID = 700;
	public static final int TRAKTYPEHIGHMID = 712;
	
	public static final int OSM_DEFAULT = 1204;
	public static final int AERIAL_PHOTOS = 1202;
	
	public static final int GOOGLE_PROVIDER = 0;
	public static final int GEOPORTAIL_PROVIDER = 1;
	
	/**
	 * Layer codes from 1201 to 1206 are reused by several groups (US, IGN, Canada, Austria,
	 * France). For example, 1202 is AERIAL_PHOTOS, US_HYBRID, IGNBE_OLD and AT_TOPOGRAPHIC_MAPS. A
	 * value only names a layer within its own group.
	 */
	public static final int US_TOPOGRAPHIC_MAPS = 1201;
	public static final int US_AERIAL_PHOTOS = 1203;
	public static final int US_HYBRID = 1202;
	
	public static final int TOPOGRAPHIC_MAPS = 1201;
	public static final int IGNBE_OLD = 1202;
	public static final int CADASTRAL_PARCELS = 1203;

	public static final int CA_TOPORAMA = 1201;

	public static final int IGNBE_CARTOWEB = 1201;
	
	public static final int AT_TOPOGRAPHIC_MAPS_HD = 1201;
	public static final int AT_TOPOGRAPHIC_MAPS = 1202;
	public static final int AT_TOPOGRAPHIC_MAPS_GREY = 1203;
	public static final int AT_AERIAL_PHOTOS = 1204;
	
	public static final int FR_SLOPES = 1206;
	

	public static final String PREFS_NAME = "PrefFile";	
	/**
	 * Menu item ids run from 200000 to 200009 in steps of one.
	 */
	public static final int M_MAP = 200000;
	public static final int M_HELP = 200001;
	public static final int M_DL = 200002;
	public static final int M_SHOW = 200003;
	public static final int M_CART = 200004;
	public static final int M_ARROW = 200005;
	public static final int M_SMTH = 200006;
	public static final int M_OPEN = 200007;
	public static final int M_RENAME = 200008;
	public static final int M_DELETE = 200009;
	
	
	public static final String DATABASE_NAME = "gpsdata.db";
    public static final int DATABASE_VERSION = 1;
    
	
	public static final String AUTHORITY = "com.ucont";
	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/gpspoint");
	
	public static final String PlaceKey = "YOUR_PLACES_API_KEY";
	
	public static boolean lastscreenismenu = false;	
	
	public static boolean needsbacktotraillist = false;
	/// Standard LIfe Cycle VAR
	public static boolean alreadyLaunched = false;
	
	public static boolean isFirstLaunchMenuScreen = true;
	
	public static boolean isPan = false;
	
	public static boolean needCadrageRando = false;
	
	public static boolean		askDownloadTrailMaps = false;
	
	public static String TitleVoice;
	//////////////////////////////////////////
	
	// Type de traces du terminal
	public static int[] mTypeImages = { R.drawable.ic_sports_marche, R.drawable.ic_sports_course, R.drawable.ic_sports_nordic, R.drawable.ic_sports_roller, R.drawable.ic_sports_viaferrata, R.drawable.ic_sports_velo, R.drawable.ic_sports_vtt, R.drawable.ic_sports_moteur, R.drawable.ic_sports_cheval, R.drawable.ic_sports_skifond, R.drawable.ic_sports_raquettes,R.drawable.ic_sports_divers};
	/**
	 * Parallel to mTypeImages: the same index gives the icon and the label of one activity type,
	 * 12 each, with "any" last.
	 */
	public static int[] mTypeStrings = {R.string.walk, R.string.running, R.string.nordicwalk, R.string.roller, R.string.viaferrata, R.string.biking, R.string.vtt, R.string.motor, R.string.horse, R.string.sky, R.string.raket, R.string.any};
	
	/**
	 * Parallel to mLanguagesFlags by index, three entries each.
	 */
	public static int[] mLanguagesStrings = {R.string.lang_en, R.string.lang_fr, R.string.lang_nl};
	public static int[] mLanguagesFlags = {R.drawable.uk, R.drawable.french, R.drawable.dutch};
	
	public static int arrow = R.drawable.arrow;

	
	public static boolean isFullscreen = false;
	public static boolean mustBeFullScreen = false;
	
	/**
	 * Starts at "Carte" with an empty history. "Carte" is never pushed onto menuhistory, so going
	 * back always ends on the map.
	 */
	private static String currentMenu = "Carte";

	public static int scaleheightoffset = 0;


	
	
	///////////////////////////////////////////////////////
	//// Les classes d'objet pour les infos trails    /////
	///////////////////////////////////////////////////////

	static public enum OverlayIdentifier {
		
		/**
		 * One constant per kind of map overlay, used to tell overlays apart.
		 */
		LOCATION, SCALE, BBOX, TRAIL, RECORD, TARGET, MARKERS, TRAILPOIS, GPLACE, WIKI, FLAGS, VECTOR, VISITESPASSION
		
	}


	
	
	/**
	 * Holds the views of one settings row so they can be reused without looking them up again.
	 */
	static public class SettingsListb{
        public TextView tv;
        public ImageView riv;
        public ImageView liv;
        public ImageView checkediv;
	}
	
	/**
	 * Holds the views of one trail row: texts, five star and five bar images, a medal, a type icon
	 * with progress, and action buttons. usernameID keeps the row's author id.
	 */
	static public class ElementsList {
		public TextView DeniPos; 
		public TextView DeniNeg;
		public TextView length;
		public TextView time;
		public TextView authorTxt;
		public TextView distance;
		public TextView difficulty;
		public TextView NoDifficultyText; 
		public TextView descr;
		public TextView duree;
		
		public ImageView star1;
		public ImageView star2;
		public ImageView star3;
		public ImageView star4;
		public ImageView star5;
		
		public ImageView bar1;
		public ImageView bar2;
		public ImageView bar3;
		public ImageView bar4;
		public ImageView bar5;
		
		public ImageView imgMedal;

		public ImageView type;
		public ProgressBar typeProgress;
		public TextView trackname;
		
		public Button btnSend;
		public Button btnOpen;
		public Button btnRename;
		public Button btnDownload;
		public Button btnDelete;
		public Button btnDownloadAndOpen;
		public LinearLayout downloadedFrame;
		
		public String usernameID;
	}
	
	
	
	/**
	 * Holds the views of one place row: title, subtitle, distance and five rating images.
	 */
	static public class PlaceList {
		public TextView PlaceTitle; 
		public TextView PlaceSubtitle;
		public TextView PlaceDistance;
		
		public ImageView irat1;
		public ImageView irat2;
		public ImageView irat3;
		public ImageView irat4;
		public ImageView irat5;
	}
	
	public static BBOX lastsearchbbox = null;
	public static boolean displaylastsearchbbox = false;

	public static BBOX currenttrailbbox = null;
	

	public static ArrayList<GenericPlace> places = new ArrayList<GenericPlace>();

    
	/**
	 * w_langueimg, w_languetxt and w_langueval are parallel, 13 entries each. The same index gives
	 * a flag, a label and the code stored for that language; for example, index 5 gives the French
	 * flag, its label and "fr".
	 */
	public static final int[] 	w_langueimg = { 	R.drawable.czech, R.drawable.danish, R.drawable.german, R.drawable.uk, R.drawable.spanish,R.drawable.french, R.drawable.ireland, R.drawable.italian, R.drawable.dutch, R.drawable.norwegian, R.drawable.polish, R.drawable.portugues, R.drawable.finnish};
	public static final int[] 	w_languetxt = { 	R.string.czech, R.string.danish, R.string.german, R.string.uk, R.string.spanish, R.string.french, R.string.ireland, R.string.italian, R.string.dutch, R.string.norwegian, R.string.polish, R.string.portugues,  R.string.finnish };
	public static final String[] w_langueval = { 	"cz", "dn", "de", "en", "es","fr", "ir", "it", "nl", "nw", "pl", "pt", "fn"};

	
	public static boolean isGold = false;
	public static boolean isFirstLaunchGps = true;
	public static boolean askforvoice = true;
	public static boolean OSMOnly = true;
	public static boolean mustOnlyShowNotifRecord = false;

	
	/**
	 * Parallel to pubIntentURL by index, so the picture at index i opens the link string at index
	 * i.
	 */
	public static final int[] pubImgID = new int[] { R.drawable.pub_fenvelin, R.drawable.pub_quatador_belgium, R.drawable.pub_quatador_world };
	public static final int[] pubIntentURL = new int[] { R.string.pub_fenvelin, R.string.pub_fenvelin_belgium, R.string.pub_fenvelin_world };
	
	public static int[] mSettingsStrings = { 	R.string.registration, R.string.voices, R.string.gps, R.string.resolution, R.string.search, R.string.sounds, R.string.units, R.string.weight, R.string.cache, R.string.nosleep, R.string.languages, R.string.about};

	
	/**
	 * Same as the three-argument form without clearing history first.
	 */
	public static void setCurrentMenu(String newMenu, boolean addtohistory)
	{
		setCurrentMenu(newMenu, addtohistory, false);
	}

	public static void setCurrentMenu(String newMenu, boolean addtohistory, boolean clearhistoryfirst)
	{
		// Going to "Carte" empties the history whatever the flags are, since the map is the root.
		if (newMenu.equals("Carte"))
		{
			menuhistory.clear();
		}
		else
		{
			// Clearing happens before the push, so with both flags true the history ends with just
			// the menu being left.
			if (clearhistoryfirst) menuhistory.clear();
			// The menu being left is pushed, not the new one. Example: from "Carte" open A, then
			// B, both with addtohistory: history is [A] and current is B.
			if (addtohistory && !currentMenu.equals("Carte"))
				menuhistory.add(currentMenu);
		}
		currentMenu = newMenu;
	}

	/**
	 * Removes and returns the newest entry, or null if the history is empty. currentMenu is not
	 * changed here. A caller that moves to the result with addtohistory true pushes the menu it is
	 * leaving back onto the stack.
	 */
	public static String popLastMenu()
	{
		String res = null;
		int nelem = menuhistory.size();
		if (nelem > 0)
		{
			res = menuhistory.get(nelem-1);
			menuhistory.remove(nelem-1);
		}

		return res;
	}
	
	
	// Ferme les bases de donnees des differents gestionnaires
	public static void closeDatabases()
	{
		// Closes each manager's database one after another; TrackRecorder is reached through its
		// single instance, the others through static calls.
		FilesDBManager.closeDB();
		FlagsManager.closeDB();
		TrackRecorder.getInstance().closeDB();
		UserReviews.closeDB();
		TrailMapsManager.closeDB();
		SentTrailsManager.closeDB();
	}
}
