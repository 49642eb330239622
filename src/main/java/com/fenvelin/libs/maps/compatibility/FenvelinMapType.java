/*
 * Serves map tiles for one layer id and keeps them in a file cache that a database indexes by tile
 * name. getTile handles each request in this order: it may build a sharper tile from four tiles
 * one zoom deeper; otherwise it opens the cached file; otherwise it returns a placeholder when
 * offline; otherwise it downloads from a URL chosen by the subscription_type_name setting and
 * caches the result. Cached files are named tx_ty_z_layername. Saving, existence checks and
 * opening must therefore all build the same name through OSM.getLayerName. The two placeholder
 * images are loaded once per class and shared by every instance.
 */
package com.fenvelin.libs.maps.compatibility;

import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.layers.WMSLayer;
import com.fenvelin.libs.maps.maptypes.BaseMapType;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.libs.maps.libs.CacheFilesUtils;

import java.io.ByteArrayOutputStream;

public class FenvelinMapType extends BaseMapType {
	
	/**
	 * Both placeholders are loaded once, when the class initialises. Either one stays null if
	 * NoTileStore cannot read its resource, and callers then get null where a placeholder would
	 * be.
	 */
	private static byte[] NO_TILE_DATA = NoTileStore.createNoTileData();
	private static byte[] NO_TILE_OFFLINE = NoTileStore.createNoTileOffline();
	
	/**
	 * Layer id that selects the tile URL, the image format and the cached file name. It is set
	 * only in the constructor.
	 */
	private int mLayer;
	
	public FenvelinMapType(int layer){
		mLayer = layer;
	}
	
	
	/**
	 * Compares the subscription_type_name setting against each value in turn, and the first match
	 * wins. When none matches, is_maps_source_osm picks the OSM tile service; otherwise the
	 * generic map service is used with a token and the map_layer_name setting. Exceptions from the
	 * OSM helpers reach the caller.
	 */
	private String getTileURL(int tx, int ty, int z) throws Exception {
		String url = null;
		if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignfr")){
			String imageformat = getGeoportailImageFormat(mLayer, z);
			String geoportailkey = FenvelinApplication.getPreferences().getString("geoportailkey", "");
			String layername = OSM.getLayerName(mLayer, z);
			
			if(mLayer == 1206){
				// Flips the row to the bottom-origin numbering of the TMS path. At z=3, ty=2 gives
				// ytms = 8 - 2 - 1 = 5, and tx % 8 keeps the column within 0..7.
				int xtms = tx % (1<<z);
				int ytms = (1<<z)-ty -1;
				url = "http://ms0.tilecdn.example/geoserver/gwc/service/tms/1.0.0/nurc:ignfr_carte_pentes@EPSG:900913@png/"+z+"/"+xtms+"/"+ytms+".png";
			}
			else {
				url = "https://gpp3-wxs.ign.fr/"+geoportailkey+"/geoportail/wmts?LAYER="+layername+"&EXCEPTIONS=text/xml&FORMAT="+imageformat+"&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX="+z+"&TILEROW="+ty+"&TILECOL="+tx;
			}
		}
		else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("sitysailfr")){
			String geoportailkey = FenvelinApplication.getPreferences().getString("geoportailkey", "");

			url = "https://gpp3-wxs.ign.fr/"+geoportailkey+"/geoportail/wmts?LAYER=GEOGRAPHICALGRIDSYSTEMS.COASTALMAPS&EXCEPTIONS=text/xml&FORMAT=image/png&SERVICE=WMTS&VERSION=1.0.0&REQUEST=GetTile&STYLE=normal&TILEMATRIXSET=PM&TILEMATRIX="+z+"&TILEROW="+ty+"&TILECOL="+tx;
		}
		else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ignbe")){
			if(mLayer == 1201)
				url = "http://www.ngi.be/cartoweb/3/1.0.0/topo/default/3857/"+z+"/"+ty+"/"+tx+".png";
			else { // Autres couches : utiliser le service de cartes
				// Every layer other than 1201 requests the fixed remote layer 10000 here, not a
				// per-layer name.
				String _key = OSM.initToken();
				String serviceurl = OSM.getMapsServiceURL();
				url = serviceurl+"?action=getMap&provider="+ApplicationSettingsManager.getStringForSetting("subscription_type_name")+"&layer=10000&z="+z+"&y="+ty+"&x="+tx+"&token="+_key;
			}
		}
		else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("es")){
			// Below zoom 10 this subscription uses the OSM tile service; from zoom 10 up it uses
			// the raster WMTS.
			if(z < 10){
				OSM.initOSMMapsService();
				String serviceurl = OSM.getMapsServiceURL();
				url = OSM.getMaptileURL(serviceurl, tx, ty, z);
			}
			else {
				url = "https://www.ign.es/wmts/mapa-raster?SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=MTN&STYLE=default&FORMAT=image/jpeg&TILEMATRIXSET=EPSG:3857&TILEMATRIX="+z+"&TILEROW="+ty+"&TILECOL="+tx;
			}
		}
		else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("at")){
			String layername = OSM.getLayerName(mLayer, z);
			String imageformat = "png";
			if(mLayer == 1204 ||mLayer == 1201)
				imageformat = "jpeg";
			 url="https://maps.wien.gv.at/basemap/"+layername+"/normal/google3857/"+z+"/"+ty+"/"+tx+"."+imageformat;
		}
		else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("ca")){
			// Zoom 5 and above uses the TMS source with flipped rows. Layer 1204 at any zoom, and
			// every layer below zoom 5, go to the OSM tile service.
			if(z >= 5 && mLayer != 1204){
				int xtms = tx % (1<<z);
				int ytms = (1<<z)-ty -1;
				url = "https://srv1.tilecdn.example/geoserver/gwc/service/tms/1.0.0/cite:SCW-Toporama@EPSG:900913@jpg/"+z+"/"+xtms+"/"+ytms+".jpg";
			}
			else {
				OSM.initOSMMapsService();
				String serviceurl = OSM.getMapsServiceURL();
				url = OSM.getMaptileURL(serviceurl, tx, ty, z);
			}
		}
		else if(ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("us")){
			if(mLayer == 1204){
				OSM.initOSMMapsService();
				String serviceurl = OSM.getMapsServiceURL();
				url = OSM.getMaptileURL(serviceurl, tx, ty, z);
			}
			else {
				String layername = OSM.getLayerName(mLayer, z);
				// Above zoom 15, layer 1201 is fetched as one image export over the tile's
				// bounding box from WMSLayer.getBBOXString, not by tile path.
				if(z > 15 && mLayer == 1201){
					String bbox = WMSLayer.getBBOXString(tx, ty, z, 900913);
					url="https://services.nationalmap.gov/arcgis/rest/services/USGSTopoLarge/MapServer/export?dpi=96&transparent=true&format=png32&bbox="+bbox+"&bboxSR=102100&imageSR=102100&size=256,256&f=image";
				}
				else
					url="https://basemap.nationalmap.gov/arcgis/rest/services/"+layername+"/MapServer/tile/"+z+"/"+ty+"/"+tx;
			}
		}
		else if(ApplicationSettingsManager.getBooleanForSetting("is_maps_source_osm")){
			OSM.initOSMMapsService();
			
			String serviceurl = OSM.getMapsServiceURL();
			url = OSM.getMaptileURL(serviceurl, tx, ty, z);
		}
		else {
			String _key = OSM.initToken();
			String serviceurl = OSM.getMapsServiceURL();
			String remotelayername = ApplicationSettingsManager.getStringForSetting("map_layer_name");
			
			url = serviceurl+"?action=getMap&provider="+ApplicationSettingsManager.getStringForSetting("subscription_type_name")+"&layer="+remotelayername+"&z="+z+"&y="+ty+"&x="+tx+"&token="+_key;
		}
		
		GLog.i("FenvelinMapType", "tile url built for "+tx+"/"+ty+"/"+z);
		return url;
	}
	
	@Override
	public byte[] tileLoad(int tx, int ty, int z) {
		return tileLoad(tx, ty, z, true, false);
	}
	
	/**
	 * With fordownload set, the bytes come straight from the tile URL, skipping cache, validation,
	 * placeholders and fusion. Otherwise getTile runs with fusion allowed. Any exception is
	 * printed and gives null.
	 */
	public byte[] tileLoad(int tx, int ty, int z, boolean alwayskeep, boolean fordownload) {
		try {
			if(fordownload){
				return HttpUtils.download(getTileURL(tx, ty, z), 30);
			}
			else {
				return getTile(tx, ty, z, true);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	
	/**
	 * Registers the name in FilesDBManager before writing the file, and removes the entry again if
	 * the write fails, so it does not outlive a failed save. A constraint violation means the name
	 * is already registered and counts as success. This form always passes true as the keep flag.
	 */
	@Override
	public boolean tileSave(byte[] dat, int tx, int ty, int z, boolean redownload) {
		String layername = OSM.getLayerName(mLayer, z);
		String filename = tx + "_" + ty + "_" + z + "_" + layername;
		
		boolean save = false;
		try {
			String directory = FilesDBManager.addMaptile(filename, redownload, true);
			save = CacheFilesUtils.save(directory, filename, dat);
			if(!save)
				FilesDBManager.deleteMaptile(filename, false);
		}
		catch (SQLiteConstraintException sce) {
			// Si le fichier existe deja
			save = true;
		}
		return save;
	}
	
	/**
	 * Static form used on the download path, taking the layer and keep flag explicitly. It follows
	 * the same register, write, roll-back order.
	 */
	public static boolean tileSave(byte[] dat, int layer, int tx, int ty, int z, boolean redownload, boolean alwayskeep) {
		String layername = OSM.getLayerName(layer, z);
		String filename = tx + "_" + ty + "_" + z + "_" + layername;
		
		GLog.i("filesdbmanager", "tileSaveForDownload for "+filename);
		
		boolean save = false;
		try {
			String directory = FilesDBManager.addMaptile(filename, redownload, alwayskeep);
			save = CacheFilesUtils.save(directory, filename, dat);
			if(!save)
				FilesDBManager.deleteMaptile(filename, false);
		}
		catch (SQLiteConstraintException sce) {
			// Si le fichier existe deja
			save = true;
		}
		return save;
	}
	
	@Override
	public boolean tileExists(int tx, int ty, int z) {
		return tileExists(tx, ty, z, false);
	}
	
	/**
	 * With recreatedatabaseentry set and has_cache_limit on, FilesDBManager checks the file and
	 * rebuilds its entry. In every other case a tile exists when the database returns a directory
	 * for its name.
	 */
	public boolean tileExists(int tx, int ty, int z, boolean recreatedatabaseentry) {
		String layername = OSM.getLayerName(mLayer, z);
		String filename = tx + "_" + ty + "_" + z + "_" + layername;
		return (recreatedatabaseentry && ApplicationSettingsManager.getBooleanForSetting("has_cache_limit")) ? FilesDBManager.checkIfFileExistsAndRecreateDatabaseEntry(filename) : FilesDBManager.getDirectoryForFile(filename) != null;
	}
	
	/**
	 * Returns null when the database has no directory for the tile name.
	 */
	@Override
	public byte[] tileOpen(int tx, int ty, int z) {
		byte[] dat = null;
		String layername = OSM.getLayerName(mLayer, z);
		String filename = tx + "_" + ty + "_" + z + "_" + layername;
		String directory = FilesDBManager.getDirectoryForFile(filename);
		if(directory != null){
			dat = CacheFilesUtils.open(filename, directory);
		}
		return dat;
	}
	
	
	/**
	 * Layer 1203 uses PNG above zoom 14, so z=15 gives image/png. Every other layer and zoom gets
	 * JPEG.
	 */
	private static String getGeoportailImageFormat(int layer, int z) {
		
		String imageformat = "image/jpeg";
		
		switch (layer) {
		case 1203:
			if(z<= 14)
				imageformat = "image/jpeg";
			else
				imageformat = "image/png";
			break;

		default:
			break;
		}
		
		return imageformat;
	}


	@Override
	public double getMinZoomLevel() {
		return OSM.getMinimumZoom();
	}
	
	@Override
	public double getMaxZoomLevel() {
		// Half a level above OSM's maximum, so a maximum of 18 is reported as 18.5.
		return OSM.getMaximumZoom()+0.5;
	}
	
	/**
	 * Fetches the four children of a tile in parallel and stitches them into one 512x512 JPEG. For
	 * tile (3, 5) the children are (6,10), (7,10), (6,11) and (7,11) at z+1, stored in row order.
	 * Each child is fetched with fusion off, so this goes only one level deeper.
	 */
	public byte[] getTileFromNextZoomLevel(final int tx, final int ty, final int z) throws Exception {
		final Bitmap[] tiles = new Bitmap[4];
		
		Thread t1 = new Thread(){
			@Override
			public void run() {
				tiles[0] = getTileBitmap(tx*2, ty*2, z+1);
			}
		};
		t1.start();
		
		Thread t2 = new Thread(){
			@Override
			public void run() {
				tiles[1] = getTileBitmap(tx*2+1, ty*2, z+1);
			}
		};
		t2.start();
		
		Thread t3 = new Thread(){
			@Override
			public void run() {
				tiles[2] = getTileBitmap(tx*2, ty*2+1, z+1);
			}
		};
		t3.start();
		
		Thread t4 = new Thread(){
			@Override
			public void run() {
				tiles[3] = getTileBitmap(tx*2+1, ty*2+1, z+1);
			}
		};
		t4.start();
		
		// Joining every thread before the merge guarantees that all four slot writes are visible
		// to this thread.
		try {
			t1.join();
			t2.join();
			t3.join();
			t4.join();
		}
		catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		return mergeBitmaps(tiles, Bitmap.CompressFormat.JPEG);
	}
	
	/**
	 * Returns null when every part is missing. Otherwise it draws the parts on a white 512x512
	 * canvas and compresses it at quality 100. A missing part becomes an empty transparent bitmap,
	 * so its quarter stays white.
	 */
	private static byte[] mergeBitmaps(Bitmap[] parts,  Bitmap.CompressFormat compressformat){
		
		// Check if all tiles are null, in which case we don't return anything
		boolean allNulls = true;
		for (int i = 0; i < parts.length; i++) {
			if(parts[i] != null){
				allNulls = false;
				break;
			}
		}
		
		if(allNulls)
			return null;
		
		Bitmap tileBitmap = Bitmap.createBitmap(256*2, 256*2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tileBitmap);//Create a canvas object from the Bitmap object.
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.FILL);
		canvas.drawRect(new Rect(0, 0, 256*2, 256*2), p);
		for (int i = 0; i < parts.length; i++) {
			
			if(parts[i] == null){
				parts[i] = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			}
			
			// Each part is offset by its own size times column i%2 and row i/2, so i=3 lands at
			// (256, 256), the bottom-right quarter.
			canvas.drawBitmap(parts[i], parts[i].getWidth()*(i%2), parts[i].getHeight()*(i/2), p);
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
		tileBitmap.compress(compressformat, 100, stream);
		return stream.toByteArray();
	}
	
	/**
	 * Any exception, or bytes BitmapFactory cannot decode, gives null, which mergeBitmaps turns
	 * into a white quarter.
	 */
	private Bitmap getTileBitmap(int tx, int ty, int z) {
		try {
			byte[] dat = getTile(tx, ty, z, false);
			if(dat != null)
				return BitmapFactory.decodeByteArray(dat, 0, dat.length);
		}
		catch (Exception e) { }
		return null;
	}
	
	
	private byte[] downloadTile(int tx, int ty, int z) throws Exception {
		// Si le fichier n'existe pas : le telecharger
		String url = getTileURL(tx, ty, z);
		
		GLog.i("FenvelinMapType", "downloading tile "+tx+"/"+ty+"/"+z);
		
		byte[] dat = HttpUtils.download(url, 30);
		
		// A tile rejected by checkTile is replaced by the shared placeholder and never cached, so
		// the next request for it downloads again.
		boolean res = checkTile(dat);
		if(!res){
			dat = NO_TILE_DATA;
		}
		else {
			// Sauvegarder le fichier uniquement si il n'est pas "no tile"
			tileSave(dat, mLayer, tx, ty, z, false, true);
		}
		
		return dat;
	}
	
	private byte[] getTile(int tx, int ty, int z, boolean allow_fusion) throws Exception {
		
		// Fusion needs all four conditions: the hd_tiles preference, allow_fusion, a zoom below
		// the maximum so z+1 still has tiles, and not layer 1201 under subscription "at". Both
		// offline checks come before any download attempt.
		if(PreferencesManager.getInstance().getBooleanForPreference("hd_tiles") && allow_fusion && z < OSM.getMaximumZoom() && (mLayer != 1201 || !ApplicationSettingsManager.getStringForSetting("subscription_type_name").equals("at"))) {
			return getTileFromNextZoomLevel(tx, ty, z);
		}
		else {
		
			// Si le fichier existe : on l'ouvre
			boolean exists = tileExists(tx, ty, z);
			if(exists){
				return tileOpen(tx, ty, z);
			}
			else if(!OnlineManager.isOnline()){
				return NO_TILE_OFFLINE;
			}
			else if(!FenvelinConnectivityManager.getInstance().isConnectionEnabled()){
				return NO_TILE_OFFLINE;
			}
			else {
				return downloadTile(tx, ty, z);
			}
		
		}
		
	}
	
	
	/**
	 * Reads the mapstyle preference, which defaults to 1204 when maps come from OSM and to 1201
	 * otherwise.
	 */
	public static int getCurrentMapTypeID() {
		int chosenlayer;
		if(ApplicationSettingsManager.getBooleanForSetting("is_maps_source_osm"))
			chosenlayer = PreferencesManager.getInstance().getIntForPreference("mapstyle", 1204);
		else
			chosenlayer = PreferencesManager.getInstance().getIntForPreference("mapstyle", 1201);
		return chosenlayer;
	}


}
