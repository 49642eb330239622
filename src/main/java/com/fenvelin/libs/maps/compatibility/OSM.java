/*
 * Static helpers that connect the map view to remote tile servers: they resolve the tile server
 * address, fetch and refresh an access key, convert between coordinates, tile indices and pixels,
 * and pick zoom limits and layer names from the app settings. They also probe whether a server
 * answers. initOSMMapsService and getKey both write the shared mapsserviceurl field, which
 * getMapsServiceURL returns. initOSMMapsService only fills that field while it is null, while
 * getKey always replaces it. All mutable state is static, and the methods that touch it are
 * synchronized on the class.
 */
package com.fenvelin.libs.maps.compatibility;

import android.content.SharedPreferences;
import android.graphics.Point;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.managers.ZoomLevelsManager;
import com.fenvelin.libs.maps.Bounds;
import com.fenvelin.libs.maps.libs.GeoUnit;
import com.fenvelin.libs.maps.libs.MerCyl;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.trailmanager.entities.MapTypes;
import com.sity.R;

public class OSM {
	
	/**
	 * Shared server address. It stays null until initOSMMapsService or getKey fills it.
	 */
	private static String mapsserviceurl=null;
	
	/**
	 * Time in milliseconds of the last key request. Because it starts at 0, the first initToken
	 * call always fetches a key.
	 */
	static long _t0;
	/**
	 * Key from the last request. initToken returns it until the refresh window passes, and
	 * checkServerReady appends it as the token parameter.
	 */
	static String _key;
	
	
	
	/**
	 * Remote layer names returned by getLayerName, grouped by subscription type. OSMDEFAULT is the
	 * fallback for the us and ca types.
	 */
	public static final String MAP = "GEOGRAPHICALGRIDSYSTEMS.MAPS";
	public static final String SC_EXP_STANDARD = "GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.STANDARD";
	public static final String SC_EXP_CLASSIQUE = "GEOGRAPHICALGRIDSYSTEMS.MAPS.SCAN-EXPRESS.CLASSIQUE";
	public static final String FR_SLOPES = "SLOPES";
	public static final String ORTHO = "ORTHOIMAGERY.ORTHOPHOTOS";
	public static final String PARCELS = "CADASTRALPARCELS.PARCELS";
	public static final String OSMDEFAULT = "OSM";//default value for using standard OSM map
	public static final String IGNBECARTOWEB = "cartoweb";
	public static final String IGNBEOLD = "Mapnik";
	public static final String AT_TOPOGRAPHIC_MAPS = "geolandbasemap";
	public static final String AT_TOPOGRAPHIC_MAPS_GREY = "bmapgrau";
	public static final String AT_TOPOGRAPHIC_MAPS_HD = "bmaphidpi";
	public static final String AT_AERIAL_PHOTOS = "bmaporthofoto30cm";
	public static final String US_TOPOGRAPHIC_MAPS = "USGSTopo";
	public static final String US_HYBRID = "USGSImageryTopo";
	public static final String US_AERIAL_PHOTOS = "USGSImageryOnly";
	public static final String CA_TOPORAMA = "Toporama";
	
	public synchronized static String getMapsServiceURL(){
		return mapsserviceurl;
	}
	
	/**
	 * Resolves the address once, and later calls return the cached value without a request. If the
	 * lookup throws, a fixed template with DYN_Z, DYN_X and DYN_Y placeholders is stored instead.
	 * Because that value is non-null, a failed lookup is not retried.
	 */
	public synchronized static String initOSMMapsService(){
		
		if(mapsserviceurl==null){
			GLog.i("osmmapsservice","getting url of osm maps server");
			
			
			try{
				MapTypes osm_maptype = SityAPI.getMapType("osm_topo", 10);
				mapsserviceurl = osm_maptype.getMapUrl();
				GLog.i("osmmapsservice","url="+mapsserviceurl);
			}catch (Exception e) {
				mapsserviceurl = "https://tiles.example/getmap_topo/osm_topo/DYN_Z/DYN_X/DYN_Y.png";
				GLog.i("osmmapsservice","error getting url - using default OSM server");
			}
			
			
			
		}
		
		
		return mapsserviceurl;
	}
	
	public synchronized static String getKey(){
		try{
			mapsserviceurl = HttpUtils.getStringFromURL("https://"+FenvelinApplication.getApplication().getString(R.string.services_url)+"/FenvelinWS/MapsAccess.ashx?action=getServer&subscriptiontype="+ApplicationSettingsManager.getStringForSetting("subscription_type_name"));
			// trim is used only for the check; the stored value keeps any surrounding whitespace.
			if(!mapsserviceurl.trim().startsWith("https://")){
				mapsserviceurl = "https://maps-backup.example/MapsWS/MapsAccess.ashx";
			}
		}catch(Exception e){
			mapsserviceurl = "https://maps-backup.example/MapsWS/MapsAccess.ashx";
		}
		
		SharedPreferences settings = FenvelinApplication.getPreferences();
		
		String key=null;
		
		String username = settings.getString("username", "");
		String mdp = settings.getString("password", "");
		try{
			// Any error leaves key null, which initToken turns into an exception.
			key = HttpUtils.getStringFromURL(mapsserviceurl+"?action=getToken&username="+username+"&password="+mdp+"&tokentype="+ApplicationSettingsManager.getStringForSetting("subscription_type_name"));
		}catch(Exception e){}
		
		return key;
		
	}
	
	public synchronized static String initToken() throws Exception {
		
		// 570000 ms is 9.5 minutes, so a key younger than that is reused. The timestamp is set
		// before the request, so the next fetch waits a full window even when this one fails.
		if(System.currentTimeMillis()-_t0>=570000){
			_t0 = System.currentTimeMillis();
			_key = getKey();
			if(_key==null){
				throw new Exception("invalid key (null value)");
			}
		}
		return _key;
	}

	/**
	 * Slippy-map tile column: longitude is mapped linearly from -180..180 onto 0..2^zoom. Example
	 * with lon=0 and zoom=1: (180/360)*2 = 1, so the result is column 1.
	 */
	public static int getTileXForLongitude(double lon, int zoom){

		return (int)Math.floor( (lon+180)/360 * (1<<zoom) ) ;
	}
	
	public static int getTileYForLatitude(double lat, int zoom){

		// Web Mercator row: ln(tan(lat)+sec(lat)) grows toward the poles, so row 0 is at the north
		// edge. Example with lat=0 and zoom=1: log(0+1)=0, and (1-0)/2*2 = 1.
		return (int)Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 * (1 << zoom)) ;
	}
	
	/**
	 * Input is ordered {lat, lon} and output {x, y}; the MerCyl projection for the given zoom does
	 * the actual conversion.
	 */
	public static int[] LatLngToPixel(double[] latlng, int zoom){
		int[] out = new int[2];
		
		MerCyl c = MerCyl.getInstance(zoom);
		GeoUnit geo = new GeoUnit();
		geo.setLonDeg(latlng[1]);
		geo.setLatDeg(latlng[0]);
		Point p = c.GeoPix(geo);
		out[0] = p.x; 
		out[1] = p.y;
		return out;
	}

	/**
	 * Inverse of LatLngToPixel, returning {lat, lon} in the same order that LatLngToPixel accepts.
	 */
	public static double[] PixelToLatLng(int[] xy, int zoom){
		
		MerCyl c = MerCyl.getInstance(zoom);
		
		Point p = new Point(xy[0],xy[1]);
		
		GeoUnit geo = c.PixGeo(p);
		
		double lat, lon;
		
		lat = geo.getLatDeg();
		lon = geo.getLonDeg();
		
		double[] out = new double[]{lat,lon};
		
		return out;
	}
	
	public static double getResolutionForZoomLevel(int zoom){
		// meters per pixel for the zoom level, -1 if the zoom level is unknown
		double mpp = -1;
		
		// Values halve with each level up from 156412 at zoom 0. Any zoom outside 0..20 keeps -1.
		switch(zoom){
		
			case 15:	mpp = 4.773; break;
			case 14:	mpp = 9.547; break;
			case 13:	mpp = 19.093; break;
			case 12:	mpp = 38.187; break;
			case 11:	mpp = 76.373; break;
			case 10:	mpp = 152.746; break;
		
			case 9:		mpp = 305.492; break;
			case 8:		mpp = 610.984; break;
			case 7:		mpp = 1222; break;
			case 6:		mpp = 2444; break;
			case 5:		mpp = 4888; break;
			
			case 4:		mpp = 9776; break;
			case 3:		mpp = 19551; break;
			case 2:		mpp = 39103; break;
			case 1:		mpp = 78206; break;
			case 0:		mpp = 156412; break;
			
			case 16:	mpp = 2.387; break;
			case 17:	mpp = 1.193; break;
			case 18:	mpp = 0.596; break;
			case 19:	mpp = 0.298; break;
			case 20:	mpp = 0.149; break;
		
		}
		
		return mpp;
	}
	
	/**
	 * Returns the largest zoom, searching down from the offline maximum, at which the box fits the
	 * screen. It fits on width when the east-west distance is larger, and on height otherwise.
	 * Example: dLon=10000 m and width 1080 give 5155 at zoom 15, which is too small, then 10311 at
	 * zoom 14, so 14 is returned. Levels without a resolution give -1 and never match, and 0 is
	 * returned when nothing fits.
	 */
	public static int getZoomLevelForBBOX(Bounds bbox, int screenwidth, int screenheight){
		
		// Both distances start at the (xmin, ymin) corner: one runs along the ymin edge, the other
		// along the xmin edge.
		double dLon = GeoUtils.distanceBetween(bbox.xmin, bbox.ymin, bbox.xmax, bbox.ymin);
		double dLat = GeoUtils.distanceBetween(bbox.xmin, bbox.ymin, bbox.xmin, bbox.ymax);
		
		int maximumzoom = ZoomLevelsManager.getMaxOfflineZoomLevel();
		
		if(dLat<dLon){//fit on width
			for(int i=maximumzoom;i>=0;i--){
				double mpp = getResolutionForZoomLevel(i);
				if(dLon<screenwidth*mpp) {
					return i;
				}
				
			}
		}else{//fit on height
			
			for(int i=maximumzoom;i>=0;i--){
				double mpp = getResolutionForZoomLevel(i);
				if(dLat<screenheight*mpp) {
					return i;
				}
			}
			
		}
		
		return 0;
	}
	
	/**
	 * Builds a new FenvelinMapType for the layer on every call; nothing is cached.
	 */
	public static FenvelinMapType getFenvelinMapObject(int layer) {
		
		GLog.v("OSM", "new FenvelinMapType");
		
		FenvelinMapType gmt = new FenvelinMapType(layer);
		
		return gmt;
	}	
	
	/**
	 * Downloads one known tile and reports true if any bytes come back. The tile is chosen by app
	 * identifier, then subscription type, then the OSM source flag, and finally the token-based
	 * service. Any exception, including a failed key fetch in initToken, yields false.
	 */
	public static boolean checkServerReady(){

		boolean ret = false;
		try{
			
			String url="";
			
			if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android")){
				String geoportailkey = FenvelinApplication.getPreferences().getString("geoportailkey","");
				url = "https://gpp3-wxs.ign.fr/"+geoportailkey+"/geoportail/wmts?LAYER="+OSM.MAP+"&EXCEPTIONS=text/xml&FORMAT=image/jpeg&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX=12&TILEROW=1409&TILECOL=2074";
			}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("sitysailfr")){
				String geoportailkey = FenvelinApplication.getPreferences().getString("geoportailkey","");
				// The test tile coordinates come from the valid_tile_z, valid_tile_y and
				// valid_tile_x settings.
				url = "https://gpp3-wxs.ign.fr/"+geoportailkey+"/geoportail/wmts?LAYER=GEOGRAPHICALGRIDSYSTEMS.COASTALMAPS&EXCEPTIONS=text/xml&FORMAT=image/png&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX="+ApplicationSettingsManager.getIntForSetting("valid_tile_z")+"&TILEROW="+ApplicationSettingsManager.getIntForSetting("valid_tile_y")+"&TILECOL="+ApplicationSettingsManager.getIntForSetting("valid_tile_x");
			}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("be")){
				url = "http://www.ngi.be/cartoweb/3/1.0.0/topo/default/3857/"+ApplicationSettingsManager.getIntForSetting("valid_tile_z")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_y")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_x")+".png";
			}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("es")){
				url = "https://www.ign.es/wmts/mapa-raster?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=MTN&STYLE=default&FORMAT=image/jpeg&TILEMATRIXSET=EPSG:3857&TILEMATRIX="+ApplicationSettingsManager.getIntForSetting("valid_tile_z")+"&TILEROW="+ApplicationSettingsManager.getIntForSetting("valid_tile_y")+"&TILECOL="+ApplicationSettingsManager.getIntForSetting("valid_tile_x");
			}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("at")){
				url = "https://maps.wien.gv.at/basemap/geolandbasemap/normal/google3857/"+ApplicationSettingsManager.getIntForSetting("valid_tile_z")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_y")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_x")+".png";
			}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("us")){
				url = "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/"+ApplicationSettingsManager.getIntForSetting("valid_tile_z")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_y")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_x");
			}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ca")){
				// This path puts x before y, unlike the earlier branches, which put y first.
				url = "https://tiles-cdn.example/geoserver/gwc/service/tms/1.0.0/cite:SCW-Toporama@EPSG:900913@jpg/"+ApplicationSettingsManager.getIntForSetting("valid_tile_z")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_x")+"/"+ApplicationSettingsManager.getIntForSetting("valid_tile_y")+".jpg";
			}else if(ApplicationSettingsManager.getBooleanForSetting("is_maps_source_osm")){
				// The address must be resolved before getMapsServiceURL is read. The fixed tile
				// 2047, 1362 at zoom 12 is substituted into its template.
				initOSMMapsService();
				url = getMaptileURL(getMapsServiceURL(), 2047, 1362, 12);
			}else{
				// initToken may call getKey, which replaces the shared address, so it runs before
				// the address is read. It throws when no key is obtained, which ends in false.
				initToken();
				
				String serviceurl = getMapsServiceURL();
				String remotelayername = ApplicationSettingsManager.getStringForSetting("map_layer_name");
				
				
				url = serviceurl+"?action=getMap&provider="+ApplicationSettingsManager.getStringForSetting("subscription_type_name")+"&layer="+remotelayername+"&z="+ApplicationSettingsManager.getIntForSetting("valid_tile_z")+"&x="+ApplicationSettingsManager.getIntForSetting("valid_tile_x")+"&y="+ApplicationSettingsManager.getIntForSetting("valid_tile_y")+"&token="+_key;
			}
			
		
			
			// The regex masks the token value in the log, up to the next ampersand.
			GLog.i("checkServerReady","preparing download of "+url.replaceAll("token=[^&]*", "token=***"));
			
			byte[] dat = HttpUtils.download(url);
			if(dat!=null){
				ret = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return ret;
		
	}

	/**
	 * Every branch assigns max. On the base app the online limit depends on the current map type
	 * id. The US and CA variants cap unmatched ids at 15, and any other identifier takes its limit
	 * from ZoomLevelsManager.
	 */
	public static int getMaximumZoom() {
		
		int max = -1;
		
		if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android")){
			if(OnlineManager.isOnline()){
				SharedPreferences settings = FenvelinApplication.getPreferences();
				
				int mapid = FenvelinMapType.getCurrentMapTypeID();
				
				if(mapid==1202){
					max = 19;
				}else if(mapid==1201 || mapid==1204 || mapid==1205){
					max = 18;
				}else if(mapid==1206){
					max = 17;
				}else{
					max = 20;	
				}
				
			}else{
				// Offline, the offline limit applies whatever the map id is.
				max = ZoomLevelsManager.getMaxOfflineZoomLevel();				
			}
		}else if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("AndroidUS")){
			SharedPreferences settings = FenvelinApplication.getPreferences();
			int mapid = FenvelinMapType.getCurrentMapTypeID();

			if(OnlineManager.isOnline()){
				
				if(mapid==1204){
					max = ZoomLevelsManager.getMaxOnlineZoomLevel();
				}else{
					max = 15;
				}
			}else{
				if(mapid==1204){
					max = ZoomLevelsManager.getMaxOfflineZoomLevel();
				}else{
					max = 15;
				}
			}
		}else if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("AndroidCA")){
			SharedPreferences settings = FenvelinApplication.getPreferences();
			int mapid = FenvelinMapType.getCurrentMapTypeID();

			if(OnlineManager.isOnline()){
				
				// For this variant the online limit does not depend on the map id.
				max = ZoomLevelsManager.getMaxOnlineZoomLevel();
				
			}else{
				
				if(mapid==1204){
					max = ZoomLevelsManager.getMaxOfflineZoomLevel();
				}else{
					max = 15;
				}					
			}
		}else{
			if(OnlineManager.isOnline()){
				max = ZoomLevelsManager.getMaxOnlineZoomLevel();					
			}else{
				max = ZoomLevelsManager.getMaxOfflineZoomLevel();				
			}	
		}
		
		
		return max;
	}
	
	/**
	 * Only the base app overrides the min_zoom_level setting, fixing 6 for ids 1204, 1205 and
	 * 1206.
	 */
	public static int getMinimumZoom() {
		int min = -1;
		
		if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("Android")){
			FenvelinApplication.getPreferences();
			int mapid = FenvelinMapType.getCurrentMapTypeID();
			if(
					mapid==1204 || 
					mapid==1205 || 
					mapid==1206 
					){				
				min = 6;
			}else{
				min = ApplicationSettingsManager.getIntForSetting("min_zoom_level");
			}
		}else{
			min = ApplicationSettingsManager.getIntForSetting("min_zoom_level");
		}
		
		return min;
	}
	

	/**
	 * Maps the subscription type and map id to a remote layer name. It falls back to "Mapnik" when
	 * no branch matches, including when the OSM source flag is off. z matters only for ignfr with
	 * an unlisted id: up to 14 gives MAP, and above 14 gives PARCELS.
	 */
	public static String getLayerName(int mapid, int z){
		String nm = "Mapnik";
		
		if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr")){
			if(mapid==1201){
				nm=MAP;
			}else if(mapid==1202){
				nm=ORTHO;
			}else if(mapid==1204){
				nm=SC_EXP_CLASSIQUE;
			}else if(mapid==1205){
				nm=SC_EXP_STANDARD;
			}else if(mapid==1206){
				nm=FR_SLOPES;
			}else{
				if(z<=14){
					nm=MAP;
				}else{
					nm=PARCELS;
				}
			}
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignbe")){
			if(mapid==1201){
				nm=IGNBECARTOWEB;
			}else{
				nm=IGNBEOLD;				
			}
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("at")){
			if(mapid==1202){
				nm=AT_TOPOGRAPHIC_MAPS;
			}else if(mapid==1203){
				nm=AT_TOPOGRAPHIC_MAPS_GREY;
			}else if(mapid==1201){
				nm=AT_TOPOGRAPHIC_MAPS_HD;
			}else{
				nm=AT_AERIAL_PHOTOS;				
			}
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("us")){
			if(mapid==1201){
				nm=US_TOPOGRAPHIC_MAPS;
			}else if(mapid==1202){
				nm=US_HYBRID;
			}else if(mapid==1203){
				nm=US_AERIAL_PHOTOS;
			}else{
				nm=OSM.OSMDEFAULT;				
			}
		}else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ca")){
			if(mapid==1201){
				nm=CA_TOPORAMA;
			}else{
				nm=OSM.OSMDEFAULT;				
			}
		}else{
			if(ApplicationSettingsManager.getBooleanForSetting("is_maps_source_osm")){
				
				if(ApplicationSettingsManager.isSityTour()){
					nm="OSM";
				}else{
					nm="Mapnik";
				}
				
			}
		}
		
		return nm;
	}
	
	/**
	 * Fills the placeholders of a URL template. TMS servers count rows from the bottom, so ytms =
	 * 2^z - y - 1: with z=2 and y=1 that is 4-1-1 = 2. xtms is x modulo 2^z, so x=5 at z=2 gives
	 * 1.
	 */
	public static String getMaptileURL(String urlscheme, int x, int y, int z) throws Exception{
		
		String modifiedstring = urlscheme;
		modifiedstring = modifiedstring.replace("DYN_Z", ""+z);

		if(urlscheme.contains("DYN_XTMS") || urlscheme.contains("DYN_YTMS")){

			//convert coordinates for TMS servers
			int xtms = x % (1<<z);
			int ytms =  (1<<z) - y - 1;


			// DYN_XTMS and DYN_YTMS must be replaced before DYN_X and DYN_Y. The shorter names are
			// prefixes of the longer ones, so replacing them first would leave a stray TMS behind.
			modifiedstring = modifiedstring.replace("DYN_XTMS", ""+xtms);
			modifiedstring = modifiedstring.replace("DYN_YTMS", ""+ytms);
			modifiedstring = modifiedstring.replace("DYN_X", ""+x);
			modifiedstring = modifiedstring.replace("DYN_Y", ""+y);



		}else{

			modifiedstring = modifiedstring.replace("DYN_X", ""+x);
			modifiedstring = modifiedstring.replace("DYN_Y", ""+y);
			
		}
		
		return modifiedstring;
	}
	
}
