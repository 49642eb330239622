/*
 * Keeps a SQLite table, FileDates, that records every map tile file cached on disk under z/y/x
 * subdirectories: its name, directory numbers, date and an alwayskeep flag. All state is static
 * and every method but obtainCacheDirectory is synchronized on the class: one lazily opened
 * database handle plus counters naming the directory that receives new tiles. addMaptile fills
 * that directory until it holds 500 tiles, then initCurrentStorageDir picks the next one. When the
 * cache limit setting is on, the oldest tiles that are not flagged are pruned past the configured
 * maximum. rebuildCache and migrateCache mark the database invalid, refill a fresh table from disk
 * or from an older database file, then call finishInit.
 */
package com.fenvelin.libs.managers;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.util.GLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;

public class FilesDBManager {
	
	/**
	 * Counts added tiles that are not flagged alwayskeep since the last pruning. addMaptile prunes
	 * when it already reads 99, so pruning runs on every 100th such addition and the counter then
	 * returns to 0.
	 */
	private static int addedmaptiles=0;
	
	/**
	 * Tile capacity of one x directory. The per-directory row count also includes the EMPTY
	 * placeholder row, so a full directory shows 501 rows.
	 */
	private static final int MAX_FILES_PER_DIRECTORY=500;

	/**
	 * Also used by migrateCache as the interval, in rows, between progress reports.
	 */
	private static final int MAX_ADDED_MAPTILES_BEFORE_CLEANING=100;
	
	/**
	 * Both stay null until init opens them; closeDB sets them back to null so the next call
	 * reopens the database.
	 */
	private static FilesDBHelper dbhelper=null;
	private static SQLiteDatabase db=null;
	
	/**
	 * Directory that receives new tiles. It is -1 until initCurrentStorageDir runs. currentcount
	 * is its number of tiles, not counting the EMPTY placeholder.
	 */
	private static int currentxdir=-1;
	private static int currentydir=-1;
	private static int currentzdir=-1;
	private static int currentcount=-1;
	
	public synchronized static int getCurrentxdir() {
		return currentxdir;
	}

	public synchronized static int getCurrentydir() {
		return currentydir;
	}

	public synchronized static int getCurrentzdir() {
		return currentzdir;
	}

	/**
	 * returns true if database is valid, false if it doesn't exists or if migration is currently running
	 * @return true if database is valid
	 */
	public synchronized static boolean isDatabaseValid() {
		// A missing preference reads as false, so the database counts as invalid until finishInit
		// or migrateCache has stored true.
		boolean newdatabasecreated = PreferencesManager.getInstance().getBooleanForPreference("maps_database_valid",false);
		if(newdatabasecreated) {
			GLog.i("filesdbmanager","maps database valid");
		}
		else {
			GLog.i("filesdbmanager", "maps database invalid");
		}
		return newdatabasecreated;
	}
	
	/**
	 * set database validity to true or false
	 * @param valid true to set database as valid
	 */
	public synchronized static void setDatabaseValid(boolean valid) {
		GLog.i("filesdbmanager","changing database validity : "+valid);
		PreferencesManager.getInstance().putBooleanForPreference("maps_database_valid", valid);
	}
	
	/**
	 * returns true if database file from previous releases exists
	 * @return true if old database exists
	 */
	public synchronized static boolean isExistingOldDatabase() {
		boolean result=false;
		GLog.i("filesdbmanager","checking if an old database exists");
		// The older database lives beside the cache directory, at storage path / storage dir name
		// / cache database name.
		File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDatabaseName());
		SQLiteDatabase database;
		try {
			if(!file.exists()) {
				GLog.i("filesdbmanager","old database file doesn't exist");
				return result;
			}
			GLog.i("filesdbmanager","old database file exists - opening");

			// A file that cannot be opened is treated as unusable and removed.
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
			GLog.i("filesdbmanager","opened successfully");

		} catch(Exception e) {
			GLog.i("filesdbmanager","failed opening - deleting file");
			file.delete();
			return result;
		}
		try {
			// Probes whether the file already holds FileDates. If this CREATE succeeds the table
			// was absent, so the file is deleted. If it throws, the table exists and the file is
			// kept as a valid old database.
			database.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME, alwayskeep INTEGER);");
			GLog.i("filesdbmanager","database corrupted - deleting file");
			database.close();
			file.delete();
		} catch(Exception e) {
			GLog.i("filesdbmanager","database OK");
			database.close();
			result=true;
		}
		return result;
	}
	
	/**
	 * returns true if a cache directory exists
	 * @return true if a cache directory exists
	 */
	public synchronized static boolean isExistingCacheDir() {
		File cachefile=new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName());
		boolean cachedirexists=cachefile.exists();
		if(cachedirexists) {
			GLog.i("filesdbmanager","existing cache directory found");
		}
		else {
			GLog.i("filesdbmanager","no existing cache directory");
		}
		return cachedirexists;
	}

	/**
	 * Marks the database invalid, opens it without finishing initialization, and empties the table
	 * before scanning the cache directory. finishInit at the end sets it valid again.
	 */
	public synchronized static void rebuildCache() {
		setDatabaseValid(false);
		init(false);
		recreateDatabase(false);
		GLog.i("filesdbmanager","rebuilding cache");
		Calendar calendar=Calendar.getInstance();		    
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH)+1;
		int day=calendar.get(Calendar.DAY_OF_MONTH);
	    DecimalFormat df=new DecimalFormat("00");

	    // get cache directory path
	    File cachefile = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName());

	    // get files for cache directory (z directories)
	    File[] fileList = cachefile.listFiles();
	    // listFiles returns null when the cache directory is missing or not a directory. The scan
	    // then does nothing, and finishInit still runs.
	    if(fileList==null) fileList=new File[0];

	    for(File level1file : fileList) {
	    	GLog.i("filesdbmanager","level1file = "+level1file);

	    	String zdir=level1file.getName();
	    	
	    	// get files for each z directory (y directories)
	    	File[] level2fileList = level1file.listFiles();
	    	// A non-directory entry at the z or y level yields null here and is skipped.
	    	if(level2fileList==null) continue;

	    	for(File level2file : level2fileList) {
	    		Log.i("filesdbmanager","level2file = "+level2file);

	    		String ydir=level2file.getName();
	    		
	    		// get files for each y directory (x directories)
	    		File[] level3fileList = level2file.listFiles();
	    		if(level3fileList==null) continue;
	    		
	    		for(File level3file : level3fileList) {
	    			Log.i("filesdbmanager","processing directory "+level3file);
	    			if(!level3file.isDirectory()) continue;

	    			String xdir=level3file.getName();
	    			
	    			// Each x directory gets a placeholder row flagged alwayskeep with a far-future
	    			// date. This keeps the directory visible to the GROUP BY in
	    			// initCurrentStorageDir, and the count queries exclude it through the EMPTY
	    			// prefix.
	    			db.execSQL("INSERT INTO FileDates VALUES ('EMPTY"+zdir+"/"+ydir+"/"+xdir+"',"+xdir+","+ydir+","+zdir+",'2099-01-01',1);");

	    			// get files for each x directory
	    			File[] level4fileList = level3file.listFiles();
	    			if(level4fileList==null) continue;

	    			for(File level4file : level4fileList) {
	    				GLog.i("filesdbmanager","processing file "+level4file);

	    					String filename=level4file.getName();
	    					try {
	    						// Every tile found gets today's date as YYYY-MM-DD. DecimalFormat
	    						// "00" pads, so month 3 becomes 03. Each tile is flagged
	    						// alwayskeep=0.
	    						db.execSQL("INSERT INTO FileDates VALUES (?,"+xdir+","+ydir+","+zdir+",'"+year+"-"+df.format(month)+"-"+df.format(day)+"',0);", new Object[]{filename});
	    					}
	    					catch(SQLiteConstraintException e) {
	    						e.printStackTrace();
	    						GLog.i("filesdbmanager","duplication file "+filename+" - deleting it");
	    						level4file.delete();
	    					}
	    			}
	    		}
	    	}
	    }	

	    finishInit();
	}

    public synchronized static void recreateDatabase(boolean finalize_initialization) {
        // Calls init(false) so finishInit cannot run before the table exists.
        init(false);

        GLog.i("filesdbmanager","dropping and recreating table and index");

        try {
            // Dropping the index before the table, and recreating both, leaves an empty table. Any
            // SQL failure is only logged, and the method goes on to the optional finishInit.
            db.execSQL("DROP INDEX IF EXISTS IndexFilename;");
            db.execSQL("DROP TABLE IF EXISTS FileDates;");

            GLog.i("filesdbmanager","table and index dropped");

            db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME, alwayskeep INTEGER)");
            // This unique index makes inserting a duplicate filename throw
            // SQLiteConstraintException, which rebuildCache and migrateCache catch.
            db.execSQL("CREATE UNIQUE INDEX IndexFilename ON FileDates (filename);");


            GLog.i("filesdbmanager","table and index recreated");
        }
        catch(Exception e) {
            e.printStackTrace();
            GLog.i("filesdbmanager","failed dropping and recreating table and index");

        }

        if(finalize_initialization) finishInit();
    }

	
	/**
	 * Callers should first check isExistingOldDatabase. This method opens the old file with
	 * openOrCreateDatabase and queries filedates without checking that it exists. The identifier
	 * filedates matches FileDates because SQLite identifiers are case-insensitive.
	 */
	public synchronized static void migrateCache(ProgressListener progresslistener) {
		
		setDatabaseValid(false);

		init(false);
		
		recreateDatabase(false);
		
		File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDatabaseName());
		
		GLog.i("filesdbmanager","opening old database");
		SQLiteDatabase olddatabase = SQLiteDatabase.openOrCreateDatabase(file, null);
		GLog.i("filesdbmanager","old database opened");

		// get alwayskeep field (only in the new database format)
		Cursor cursor;
		// The query asks for the alwayskeep column only when the setting says the old database has
		// it. The same setting is checked again for every row to read column 5.
		if(ApplicationSettingsManager.getBooleanForSetting("is_maps_database_new_format")){
			cursor = olddatabase.rawQuery("SELECT filename, xdir, ydir, zdir, filedate, alwayskeep from filedates;",null);
		}
		else cursor = olddatabase.rawQuery("SELECT filename, xdir, ydir, zdir, filedate from filedates;",null);
		int nelem = cursor.getCount();
		GLog.i("filesdbmanager",nelem+" files found in old database");
		progresslistener.onProgressChanged(0.0);
		int i=0;
		while(cursor.moveToNext()) {
			String filename=cursor.getString(0);
			int filexdir=cursor.getInt(1);
			int fileydir=cursor.getInt(2);
			int filezdir=cursor.getInt(3);
			String date=cursor.getString(4);
			int alwayskeep;
			// field alwayskeep only exists in the new format
			if(ApplicationSettingsManager.getBooleanForSetting("is_maps_database_new_format")) {
				alwayskeep = cursor.getInt(5);
			}
			else {
				// case there is no field alwayskeep: EMPTY placeholder entries are always kept
				if(filename.startsWith("EMPTY")) alwayskeep=1; else alwayskeep=0;
			}
			
			try {
				// Name and date are bound as arguments, and the integer fields are concatenated
				// into the statement.
				db.execSQL("INSERT INTO FileDates VALUES (?,"+filexdir+","+fileydir+","+filezdir+",?,"+alwayskeep+");", new Object[]{filename, date});
			}
			catch(SQLiteConstraintException e) {
				e.printStackTrace();
				// A duplicate row is dropped. Its file is deleted from disk unless it is a
				// placeholder, since placeholders have no file.
				if(!filename.startsWith("EMPTY")) {
					GLog.i("filesdbmanager","duplication entry for "+filename+" - deleting the file");
					try {
						File duplicatefile = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName()+File.separator+filezdir+File.separator+fileydir+File.separator+filexdir+File.separator+filename);
						duplicatefile.delete();
					} catch(Exception e2) {}
				}
			}
			i++;
			// Progress is i/nelem every 100 rows. With 250 rows the listener receives 0.0, then
			// 0.4 and 0.8.
			if(i%MAX_ADDED_MAPTILES_BEFORE_CLEANING==0) {
				double progress=(double)i/(double)nelem;
				progresslistener.onProgressChanged(progress);
			}
			
			GLog.i("filesdbmanager","migrated element "+i+"/"+nelem);
		}
		
		GLog.i("filesdbmanager","closing old database");
		cursor.close();
		olddatabase.close();
		GLog.i("filesdbmanager","old database closed");
		
		// The database is marked valid before the old file is deleted. finishInit then sets it
		// valid again and chooses the current directory.
		setDatabaseValid(true);
		
		GLog.i("filesdbmanager","deleting old database");
		file.delete();
		GLog.i("filesdbmanager","old database deleted");
		
		finishInit();
		
		GLog.i("filesdbmanager","migration finished");
	}
	
	private synchronized static void init() {
		init(true);
	}
	
	/**
	 * Does work only when no handle is open. The finalize flag therefore takes effect only on the
	 * call that opens the database.
	 */
	private synchronized static void init(boolean finalize_initialization) {
		if(db==null) {
			GLog.i("filesdbmanager","initializing new database");
			dbhelper = new FilesDBHelper();
			db = dbhelper.getWritableDatabase();

			// try to disable synchronous mode
			try {
				GLog.i("filesdbmanager","disable synchronous mode");

				// With synchronous off, SQLite does not wait for data to reach storage after each
				// write. This speeds up the many single-row inserts. A failure is ignored.
				db.execSQL("PRAGMA SYNCHRONOUS=OFF;");
	        } catch(Exception e) {
	        	GLog.i("filesdbmanager","failed disabling synchronous mode");
	        }		
	        
			if(finalize_initialization) finishInit();
		}
	}
	
	/**
	 * Run after the table is filled or recreated. It chooses where new tiles go and, if the cache
	 * is limited, prunes the excess immediately.
	 */
	private synchronized static void finishInit() {
		GLog.i("filesdbmanager","finalizing initialization");
		
		setDatabaseValid(true);
		
		initCurrentStorageDir();
		if(ApplicationSettingsManager.getBooleanForSetting("has_cache_limit")) processMaptilesCleaning();

	}

	private synchronized static void initCurrentStorageDir() {
		GLog.i("filesdbmanager","initializing current storage directory");

		// During finishInit the handle is already open, so this call returns without running
		// finishInit again.
		init();

		// recherche du paramètrage actuel
		Cursor cursor=db.rawQuery("SELECT xdir, ydir, zdir, COUNT(FileName) FROM FileDates GROUP BY xdir, ydir, zdir HAVING COUNT (FileName)<"+(MAX_FILES_PER_DIRECTORY+1)+";",null);
		if(cursor.getCount()>0) {
			cursor.moveToNext();
			currentxdir = cursor.getInt(0);
			currentydir = cursor.getInt(1);
			currentzdir = cursor.getInt(2);
			currentcount = cursor.getInt(3)-1;
			// le nombre renvoyé inclut l'entrée EMPTY du répertoire. Il faut donc le décrémenter de 1
			cursor.close();
		}
		else {
			cursor.close();
			// base de donnée vierge, il faut partir à 0/0/0
			if(getAllMaptilesCount()==0) {
				currentxdir=0;
				currentydir=0;
				currentzdir=0;
			} else {
				// le répertoire courant est celui où l'on a les plus grands numéros x, y, z
				// (critère bourrin mais on ne tient compte que des infos dans la base de données)
				cursor = db.rawQuery("SELECT MAX (zdir) FROM FileDates;",null);
				cursor.moveToNext();
				int maxzdir=cursor.getInt(0);
				cursor.close();
				
				cursor = db.rawQuery("SELECT MAX (ydir) FROM FileDates WHERE zdir="+maxzdir+";",null);
				cursor.moveToNext();
				int maxydir=cursor.getInt(0);
				cursor.close();
				
				cursor = db.rawQuery("SELECT MAX (xdir) FROM FileDates WHERE zdir="+maxzdir+" AND ydir="+maxydir+";",null);
				cursor.moveToNext();
				int maxxdir=cursor.getInt(0);
				cursor.close();
				
				// passage au répertoire suivant
				if(maxxdir<50) {
					currentxdir=maxxdir+1;
					currentydir=maxydir;
					currentzdir=maxzdir;
				} else
				if(maxydir<50) {
					currentxdir=0;
					currentydir=maxydir+1;
					currentzdir=maxzdir;					
				}
				else {
					currentxdir=0;
					currentydir=0;
					currentzdir=maxzdir+1;					
				}
			}
			currentcount=0;
			// creation directories
			File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName()+File.separator+currentzdir+File.separator+currentydir+File.separator+currentxdir);
			file.mkdirs();
			
			// insertion d'un fichier inexistant (pour éviter un bug s'il est le premier à être insérer)
			db.execSQL("INSERT INTO FileDates VALUES ('EMPTY"+currentzdir+"/"+currentydir+"/"+currentxdir+"',"+currentxdir+","+currentydir+","+currentzdir+",'2099-01-01',1);");
		}
		GLog.i("filesdbmanager","currentdirectory : x="+currentxdir+" y="+currentydir+" z="+currentzdir+" count="+currentcount);
	}
	
	/**
	 * Returns the relative z/y/x path, joined with File.separator, where the caller should store
	 * the file. Example: current 0/3/7 returns 0/3/7. Without deletebeforeadding, a name already
	 * in the table makes the insert throw SQLiteConstraintException because of the unique index.
	 */
	public synchronized static String addMaptile(String filename, boolean deletebeforeadding, boolean alwayskeep) {		
	    Calendar calendar=Calendar.getInstance();		    
		int year=calendar.get(Calendar.YEAR);
		int month=calendar.get(Calendar.MONTH)+1;
		int day=calendar.get(Calendar.DAY_OF_MONTH);

		init();
		
		int alwayskeepvalue=0;
		if(alwayskeep) alwayskeepvalue=1;
		
		if(deletebeforeadding) {
			// Removes any earlier row for this name, and its file on disk, so the insert below
			// does not hit the unique index.
			deleteMaptile(filename,true);
		}
		
		GLog.i("filesdbmanager","adding "+currentzdir+File.separator+currentydir+File.separator+currentxdir+File.separator+filename+" alwayskeep="+alwayskeepvalue);

		// if count >= 500 : switch to a new storage directory
		if(currentcount>=MAX_FILES_PER_DIRECTORY) {
			initCurrentStorageDir();
		}

		currentcount++;
		
	    DecimalFormat df=new DecimalFormat("00");
	    
	    db.execSQL("INSERT INTO FileDates VALUES (?,"+currentxdir+","+currentydir+","+currentzdir+",'"+year+"-"+df.format(month)+"-"+df.format(day)+"',"+alwayskeepvalue+");", new Object[]{filename});
		
	    if(ApplicationSettingsManager.getBooleanForSetting("has_cache_limit")) {
	    	// clean cache (only if maptile is not alwayskeep)
	    	if(!alwayskeep) {
	    		// Tiles flagged alwayskeep never advance the pruning counter, and no pruning
	    		// happens without a cache limit.
	    		if (addedmaptiles>=MAX_ADDED_MAPTILES_BEFORE_CLEANING-1) {
	    			processMaptilesCleaning();
	    			addedmaptiles=0;
	    		} else addedmaptiles++;
	    	}
	    }
	    
		return currentzdir+File.separator+currentydir+File.separator+currentxdir;
	}
	
	/**
	 * Get the number of downloaded maptiles in database
	 * @return the number of downloaded maptiles (does not include emptyfiles for example)
	 */
	public synchronized static int getDownloadedMaptilesCount() {	    
		init();
		
		String request;
		
		// Flagged tiles are left out of the count only when the table format has the flag and the
		// cache is limited. This is the count that pruning compares with the maximum.
		if(ApplicationSettingsManager.getBooleanForSetting("is_maps_database_new_format") && ApplicationSettingsManager.getBooleanForSetting("has_cache_limit"))
			// count only non-EMPTY files that have alwayskeep=0
			request = "select COUNT (filename) from FileDates WHERE alwayskeep=0 AND FileName NOT LIKE 'EMPTY%';";
		else
			// ignore only EMPTY files
			request = "select COUNT (filename) from FileDates WHERE FileName NOT LIKE 'EMPTY%';";
		
	    Cursor cursor = db.rawQuery(request,null);
	    cursor.moveToNext();
	    int nelem=cursor.getInt(0);
	    cursor.close();

	    GLog.i("filesdbmanager",nelem+" elements found in cache");

	    return nelem;
	}
	
	/**
	 * returns the maximum number of maptiles supported by the cache
	 * @return the maximum number of maptiles supported by the cache
	 */
	public synchronized static int getMaximumMaptiles() {
		int maximum;
		// the cache is limited
		if(ApplicationSettingsManager.getBooleanForSetting("has_cache_limit")) {
			// default value is 92000
		    maximum = FenvelinApplication.getPreferences().getInt("cache_limit",92000);
		    GLog.i("filesdbmanager","cache limit = "+maximum);
		}
		// no cache limit
		else {
			GLog.i("filesdbmanager","cache unlimited");
			maximum = Integer.MAX_VALUE;
		}
		return maximum;
	}
	
	/**
	 * Get the space remaining in the cache
	 * @return the number of maptiles the cache can support before reaching its maximum capacity
	 */
	public synchronized static int getRemainingMaptiles() {
		// Negative when the cache holds more than the maximum. When the cache is unlimited the
		// result is Integer.MAX_VALUE minus the count, which cannot overflow because the count is
		// at least 0.
		int remainingmaptiles = getMaximumMaptiles()-getDownloadedMaptilesCount();
		GLog.i("filesdbmanager","remaining maptiles = "+remainingmaptiles);
		return remainingmaptiles;
	}
	
	private synchronized static void processMaptilesCleaning() {
		GLog.i("filesdbmanager","processing maptiles cleaning");
		init();
		
	    // on teste le nombre de fichiers
		int maptilescount=getDownloadedMaptilesCount();
		
        // on efface les fichiers de trop (les plus anciens d'abord)
		int tilestodelete = maptilescount-getMaximumMaptiles();
				
		GLog.i("filesdbmanager",tilestodelete+" tiles to delete");
		
		if(tilestodelete>0) {						
		    // Lowest rowid first, which SQLite normally assigns to the rows inserted earliest.
		    // Flagged tiles and placeholders are never chosen.
		    Cursor cursor = db.rawQuery("select filename, xdir, ydir, zdir from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%' order by oid limit "+tilestodelete+";",null);

			while(cursor.moveToNext()) {
				boolean deleted;				
        		String filename=cursor.getString(0);
        		int filexdir=cursor.getInt(1);
        		int fileydir=cursor.getInt(2);
        		int filezdir=cursor.getInt(3);
        		
        		File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName()+File.separator+filezdir+File.separator+fileydir+File.separator+filexdir+File.separator+filename);
        		deleted=file.delete();
        		// A failed file delete is only logged, and its row is still removed below.
        		if(!deleted) {
        			GLog.i("filesdbmanager","file not deleted "+filename);
        			if(!file.exists()) {
        				GLog.i("filesdbmanager","file doesn't exist");
        			}
        		}
        		GLog.i("filesdbmanager","deleted "+filezdir+File.separator+fileydir+File.separator+filexdir+File.separator+filename);
			}

			cursor.close();
			
			GLog.i("filesdbmanager","deleting entries in database");
        	// Repeats the same selection as the cursor above, so the rows removed are the ones
        	// whose files were just deleted, because nothing changes the table in between.
        	db.execSQL("DELETE FROM FileDates WHERE filename IN (select filename from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%' order by oid limit "+tilestodelete+");");
        	GLog.i("filesdbmanager","database entries deleted");
		}

	}
	
	/**
	 * Returns the relative z/y/x directory of the named tile, or null when the table has no row
	 * for it.
	 */
	public synchronized static String getDirectoryForFile(String filename) {
		String directory=null;
		GLog.i("filesdbmanager","getting directory for file "+filename);
		init();
		
		Cursor cursor=db.rawQuery("SELECT xdir, ydir, zdir from FileDates where filename = ?;",new String[]{String.valueOf(filename)});
		if(cursor.getCount()==0) {
			cursor.close();
			GLog.i("filesdbmanager","not found");
		} else {			
			cursor.moveToNext();
			int filexdir = cursor.getInt(0);
			int fileydir = cursor.getInt(1);
			int filezdir = cursor.getInt(2);
			cursor.close();
			GLog.i("filesdbmanager","found in "+filezdir+File.separator+fileydir+File.separator+filexdir);
			directory = filezdir+File.separator+fileydir+File.separator+filexdir;
		}
		return directory;
	}
	
	/**
	 * Looks only in the table, not on disk. A found row is deleted and reinserted with today's
	 * date, the same directory and the same flag. It gets a new rowid and so moves to the end of
	 * the pruning order.
	 */
	public synchronized static boolean checkIfFileExistsAndRecreateDatabaseEntry(String filename) {
		boolean found;
		// searching file in the database (if it exists, recreate the database entry)
		init();
		Cursor cursor=db.rawQuery("SELECT xdir, ydir, zdir, alwayskeep from FileDates where filename = ?;",new String[]{String.valueOf(filename)});
		if(cursor.getCount()==0) {
			cursor.close();
			found=false;
		} else {
			GLog.i("filesdbmanager","recreating database entry for"+filename);
			cursor.moveToNext();
			int filexdir = cursor.getInt(0);
			int fileydir = cursor.getInt(1);
			int filezdir = cursor.getInt(2);
			int alwayskeep=cursor.getInt(3);
			cursor.close();
			GLog.i("filesdbmanager","found in "+filezdir+File.separator+fileydir+File.separator+filexdir);
			db.execSQL("DELETE FROM FileDates WHERE Filename = ?;", new Object[]{String.valueOf(filename)});
	
			Calendar calendar=Calendar.getInstance();		    
			int year=calendar.get(Calendar.YEAR);
			int month=calendar.get(Calendar.MONTH)+1;
			int day=calendar.get(Calendar.DAY_OF_MONTH);
			    
			DecimalFormat df=new DecimalFormat("00");

		    db.execSQL("INSERT INTO FileDates VALUES (?,"+filexdir+","+fileydir+","+filezdir+",'"+year+"-"+df.format(month)+"-"+df.format(day)+"',"+alwayskeep+");", new Object[]{String.valueOf(filename)});
			found=true;
		}
		return found;
	}
		
	public synchronized static int getAllMaptilesCount() {
	    init();	
	    // Counts every tile row, including flagged ones, and excludes only EMPTY placeholders.
	    Cursor cursor = db.rawQuery("SELECT COUNT(filename) from FileDates WHERE FileName NOT LIKE 'EMPTY%';",null);
	    cursor.moveToNext();
	    int nelem=cursor.getInt(0);
	    cursor.close();
	
	    GLog.i("filesdbmanager",nelem+" elements found in cache (total)");
	    return nelem;
	}

	/**
	 * deletes a maptile
	 * @param filename name of the maptile file
	 * @param reallydeletefile set to true to really delete the file in filesystem
	 */
	public synchronized static void deleteMaptile(String filename, boolean reallydeletefile) {
		GLog.i("filesdbmanager","deleting "+filename);
		init();

		// The file can be located only while its row exists, so the file is deleted before the
		// row. The row is removed even when no file path was found. currentcount is not changed
		// here.
		if(reallydeletefile) {
		 	// getting the directory to delete the file physically
			Cursor cursor=db.rawQuery("SELECT xdir, ydir, zdir from FileDates WHERE Filename = ?;",new String[]{String.valueOf(filename)});
			if(cursor.getCount()>0) {
				cursor.moveToNext();
				int filexdir = cursor.getInt(0);
				int fileydir = cursor.getInt(1);
				int filezdir = cursor.getInt(2);
				
	    		File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName()+File.separator+filezdir+File.separator+fileydir+File.separator+filexdir+File.separator+filename);
	    		GLog.i("filesdbmanager","deleting file");
	    		file.delete();					
			}
			cursor.close();
		}
		GLog.i("filesdbmanager","deleting database entry");
    	db.execSQL("DELETE FROM FileDates WHERE Filename = ?;", new Object[]{String.valueOf(filename)});
	    GLog.i("filesdbmanager","element deleted");
	}

	/**
	 * remove all maptile files of the cache
	 * @param keepflaggedmaptiles if set to true, keep maptiles flagged alwayskeep
	 */
	public synchronized static void deleteAllMaptiles(boolean keepflaggedmaptiles) {
		init();
		

		Cursor cursor;
		// Only files named by the table are deleted from disk. The same filter is then applied to
		// the DELETE so that rows and files match.
		if(keepflaggedmaptiles) {
			GLog.i("filesdbmanager","deleting maptiles with alwayskeep=0");
			cursor = db.rawQuery("SELECT filename, xdir, ydir, zdir from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%';",null);
		} else {
			GLog.i("filesdbmanager","deleting all maptiles");
			cursor = db.rawQuery("SELECT filename, xdir, ydir, zdir from FileDates WHERE FileName NOT LIKE 'EMPTY%';",null);
		}

		int nelem = cursor.getCount();
		
		GLog.i("filesdbmanager",nelem+" elements found");

		while(cursor.moveToNext()) {
			String filename = cursor.getString(0);
			int filexdir = cursor.getInt(1);
			int fileydir = cursor.getInt(2);
			int filezdir = cursor.getInt(3);
		
			GLog.i("filesdbmanager","deleting file "+filename);
			File file = new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName()+File.separator+filezdir+File.separator+fileydir+File.separator+filexdir+File.separator+filename);
			file.delete();
		}
		cursor.close();
		
		GLog.i("filesdbmanager","deleting database entries");
		
		if(keepflaggedmaptiles) {
			// EMPTY placeholders stay, so existing directories remain known to
			// initCurrentStorageDir.
			db.execSQL("delete from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%';");
		} else {
			db.execSQL("delete from FileDates WHERE FileName NOT LIKE 'EMPTY%';");
		}
	}
	
	public synchronized static void closeDB() {
		GLog.i("filesdbmanager","closing database");
		try {
			// If the helper was never created this throws, and the exception is caught below. The
			// fields are cleared in either case, so the next call reopens the database and runs
			// finishInit again.
			dbhelper.close();
			GLog.i("filesdbmanager","database closed");
		}catch(Exception e) {
			e.printStackTrace();
			GLog.i("filesdbmanager","database could not be closed");
		}
		dbhelper=null;
		db=null;
	}

	/**
	 * The directory holding the cached map tiles (and their z/y/x subdirectories).
	 */
	public static File obtainCacheDirectory() {
		// Same path the other methods build: storage path / storage dir name / cache dir name.
		return new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+S.getCacheDirName());
	}
	
}
