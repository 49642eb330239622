/*
 * One map tile addressed by layer, x, y and zoom, holding its displayed bitmap and a save routine
 * that stores its image through MaptilesProvider. New tiles show a shared wait placeholder until a
 * real bitmap is set, and the three placeholder bitmaps are decoded once and shared by all tiles.
 * save checks the noimage flag and online state, then skips tiles already stored. Otherwise it
 * reuses bytes held in dat or loads them, validates them by decoding, and reports the outcome as
 * one of the status constants.
 */
package com.fenvelin.libs.maps.compatibility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.OnlineManager;
import com.fenvelin.libs.util.GLog;
import com.sity.R;

public class Tile {
	
	public static final int TILE_SAVE_FAILURE=0;//has failed to save the tile
	public static final int TILE_SAVE_SUCCESS=1;//has successfully saved the tile
	public static final int TILE_DOWNLOAD_FAILURE=2;//the tile could not be downloaded or is not a valid image
	public static final int TILE_ALREADY_EXISTS=3;//the image is already on disk, the tile is not saved
	public static final int TILE_IS_NOIMAGE=4;//the tile is a noimage placeholder
	public static final int USER_OFFLINE=5;//the user is offline and the tile is not saved
	
	public int z;
	public int x;
	public int y;
	public int layer;
	
	/**
	 * Both constructors set this to 1, and dispose sets it to 0.
	 */
	public int state;
	
	public Bitmap bitmap = null;
	public boolean noimage = false;
	
	/**
	 * Shared by every tile and decoded on first need. bmp_noimage_wait doubles as the marker that
	 * all three are loaded.
	 */
	private static Bitmap bmp_noimage_wait = null;
	private static Bitmap bmp_noimage = null;
	private static Bitmap bmp_noimage_offline = null;
	
	/**
	 * Raw image bytes. When they are set and no redownload is asked for, save stores them instead
	 * of loading again.
	 */
	byte[] dat = null;
	
	public Tile(int chosenlayer, int tx, int ty, int tz){
		layer = chosenlayer;
		x = tx;
		y = ty;
		z = tz; 
		
		// The placeholders are decoded before being assigned, so bitmap is non-null here unless
		// decoding returns null.
		initNoImageBitmaps();
		
		bitmap = bmp_noimage_wait;
		
		state = 1;
	}
	
	public Tile(int chosenlayer, int tx, int ty, int tz, boolean noimage){
		layer = chosenlayer;
		x = tx;
		y = ty;
		z = tz; 
		
		// When noimage is true, the bitmap stays null and no placeholders are decoded. The
		// parameter affects only the bitmap, not the noimage field.
		if(noimage) {
			bitmap = null;
		}else{
			initNoImageBitmaps();
			bitmap = bmp_noimage_wait;
		}
		
		state = 1;
	}
	
	/**
	 * The null check makes decoding run only on the first call. inScaled false keeps the images at
	 * their stored pixel size instead of scaling them for screen density.
	 */
	private static void initNoImageBitmaps(){
		if(bmp_noimage_wait==null){
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			
			bmp_noimage_wait = BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), R.drawable.noimage_wait, opts);
			bmp_noimage = BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), R.drawable.noimage, opts);
			bmp_noimage_offline = BitmapFactory.decodeResource(FenvelinApplication.getApplication().getResources(), R.drawable.noimage_offline, opts);
		}
	}
	
	/**
	 * Returns the online or offline placeholder, loading the placeholders first if needed.
	 */
	private static Bitmap getImageNoImage(boolean online) {
		initNoImageBitmaps();
		return online ? bmp_noimage : bmp_noimage_offline;
	}
	
	/**
	 * @return int (TILE_SAVE_FAILURE,TILE_SAVE_SUCCESS,TILE_DOWNLOAD_FAILURE,TILE_ALREADY_EXISTS,TILE_IS_NOIMAGE,USER_OFFLINE)
	 */
	public int save(boolean redownload, boolean alwayskeep, boolean recreatedatabaseentry){
		
		// A redownload skips both the existence check and the reuse of dat, forcing a fresh load.
		// Freshly loaded bytes are decoded before saving, so a non-image reply counts as a
		// download failure and is not stored.
		GLog.i("filesdbmanager","tile.save redownload="+redownload+" alwayskeep="+alwayskeep+" recreatedatabaseentry="+recreatedatabaseentry);
		
		int ret = TILE_SAVE_SUCCESS;
		
		if(!noimage) {
			if(OnlineManager.isOnline()){
				boolean tileexists = false;
				
				if(!redownload){
					// recreatedatabaseentry is passed only to this existence check.
					tileexists = MaptilesProvider.tileExists(layer, x, y, z, recreatedatabaseentry);	
				}
				
				
				if(!tileexists){
					// Bytes already held are saved without the image check applied to freshly
					// loaded data.
					if(dat!=null && !redownload) {//reuse the already downloaded data
						boolean saved = MaptilesProvider.tileSave(dat, layer, x, y, z, redownload, alwayskeep);
						if(!saved){
							GLog.i("testdownload","!!!!!!!!!!!!!!!!!!!! SAVE FAILED for "+z+"/"+x+"/"+y+" !!!!!!!!!!!!!!!!!!!!!!!!!!");
							ret = TILE_SAVE_FAILURE;
						}
					}else{
						
						GLog.i("filesdbmanager","tileLoad");
						byte[] data = MaptilesProvider.tileLoad(layer, x, y, z, alwayskeep);
						GLog.i("filesdbmanager","end tileLoad");
						
						if(data!=null && data.length>0){//downloaded
							
							GLog.i("imagecheck","---before image check---"+z+"/"+x+"/"+y);
							// decodeByteArray returns null for bytes that are not a decodable
							// image, which is what this check relies on.
							Bitmap validbitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							GLog.i("imagecheck","---after image check---"+z+"/"+x+"/"+y);
							
							if(validbitmap==null){
								GLog.i("testdownload","!!!!!!!!!!!!!!!!!!!! CHECK FAILED for "+z+"/"+x+"/"+y+" !!!!!!!!!!!!!!!!!!!!!!!!!!");
								ret = TILE_DOWNLOAD_FAILURE;
							}else{
								GLog.i("filesdbmanager","tileSave");
								boolean saved = MaptilesProvider.tileSave(data, layer, x, y, z, redownload, alwayskeep);
								if(!saved){
									GLog.i("filesdbmanager","not saved");
									ret = TILE_SAVE_FAILURE;
								}
								GLog.i("filesdbmanager","end tileSave");
							}
						}else{//nothing downloaded
							GLog.i("testdownload","!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED for "+z+"/"+x+"/"+y+" !!!!!!!!!!!!!!!!!!!!!!!!!!");
							ret = TILE_DOWNLOAD_FAILURE;
						}
					}
				}else{
					ret = TILE_ALREADY_EXISTS;
				}
				
			}else{//full offline
				ret = USER_OFFLINE;
			}		
		}else{
			ret = TILE_IS_NOIMAGE;
		}
		return ret;
	}
	
	/**
	 * Drops this tile's bitmap reference and marks state 0; the shared placeholders stay loaded.
	 */
	public void dispose() {
		bitmap = null;
		state = 0;
	}
	
}
