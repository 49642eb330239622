package com.fenvelin.libs.maps.libs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvelin.libs.util.GLog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Handles SQLITE, the embedded database that holds informations about cached files.
 * All the methods of this class are static. Only one connection to the database is managed.
 */
public class FilesDBManager {

    /**
     * The single shared connection; it is opened lazily by init and reset to null by closeDB.
     */
    private static SQLiteDatabase db = null;

    /**
     * The directory that new tiles go into, as x, y and z indexes; -1 means init has not chosen
     * one yet.
     */
    private static int currentxdir = -1;
    private static int currentydir = -1;
    private static int currentzdir = -1;
    /**
     * Files counted in the current directory. initCurrentStorageDir starts it one below the stored
     * count.
     */
    private static int currentcount = -1;
    private static int addedmaptiles = 0;


    /**
     * When currentcount reaches this value, addMaptile picks a new storage directory.
     */
    private static final int MAX_FILES_PER_DIRECTORY = 500;
    private static final int MAX_ADDED_MAPTILES_BEFORE_CLEANING = 100;


    public static synchronized int getCurrentxdir() { return currentxdir; }
    public static synchronized int getCurrentydir() { return currentydir; }
    public static synchronized int getCurrentzdir() { return currentzdir; }

    /**
     * Checks whether the cache directory exists without a usable files database.
     * A database file that cannot be opened or has no FileDates table is deleted.
     * @return True if the files database must be rebuilt.
     */
    public static synchronized boolean isCacheRebuildNeeded() {

        // With no cache directory at all there is nothing to rebuild from, so false is returned.
        File cachefile = obtainCacheDirectory();
        if (!cachefile.exists()) return false;

        File file = obtainCacheDatabaseFile();
        SQLiteDatabase db;
        try {
            if (!file.exists()) return true;
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
        }catch (Exception e){
            file.delete();
            return true;
        }
        // A successful CREATE means the table was missing, so the database is useless and is
        // deleted. A failure means the table exists.
        try {
	        // we test if tables exist: creating the table fails if it is already there
            if (MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
                db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME, alwayskeep INTEGER);");
            } else {
                db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME);");
            }
            db.close();
	        file.delete(); //so that database is recreated by the app
            return true;
        }catch (Exception e){
            GLog.v("filesdbmanager","tables already created");
            db.close();
            return false;
        }
    }

    /**
     * Static form of rebuilding sql files informations database
     * from existing files in cache directory.
     */
    public static synchronized void rebuildCache() {

        // The database file is assumed to be absent or empty here, otherwise the CREATE TABLE
        // below throws.
        File dbfile = obtainCacheDatabaseFile();

        // we create a brand new database
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        if(MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
            db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME, alwayskeep INTEGER);");
        }else{
            db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME);");
        }

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DATE);
        DecimalFormat df = new DecimalFormat("00");


        // the database is then filled with already existing files in cache
        File cachefile = obtainCacheDirectory();
        // The cache is expected to hold exactly z/y/x/file levels. listFiles returns null for
        // plain files such as the database file, which the loop below skips.
        File[] fileList = cachefile.listFiles();
        for (File level1file : fileList) {
            String zdir = level1file.getName();
            File[] level2fileList = level1file.listFiles();
            if (level2fileList == null) continue;
            for (File level2file : level2fileList) {
                String ydir = level2file.getName();
                File[] level3fileList = level2file.listFiles();
                for (File level3file : level3fileList) {
                    String xdir = level3file.getName();
                    
                    // FillDates with special values to detect end of directory
                    if (MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
                        // Each directory gets an EMPTY marker row so it still shows up in GROUP BY
                        // queries when it holds no tiles. The far-future date and the alwayskeep
                        // value of 1 keep it out of age and size cleaning.
                        db.execSQL("INSERT INTO FileDates VALUES ('EMPTY" + zdir + "/" + ydir + "/" + xdir + "'," + xdir + "," + ydir + "," + zdir + ",'2099-01-01',1);");
                    }else{
                        db.execSQL("INSERT INTO FileDates VALUES ('EMPTY" + zdir + "/" + ydir + "/" + xdir + "'," + xdir + "," + ydir + "," + zdir + ",'2099-01-01');");
                    }

                    File[] level4fileList = level3file.listFiles();
                    for (File level4file : level4fileList) {
                        String filename = level4file.getName();
                        if (MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
                            // Rebuilt tiles get today's date, so their age starts over.
                            db.execSQL("INSERT INTO FileDates VALUES (?," + xdir + "," + ydir + "," + zdir + ",'" + year + "-" + df.format(month) + "-" + df.format(day) + "',0);", new Object[]{filename});
                        }else{
                            db.execSQL("INSERT INTO FileDates VALUES (?," + xdir + "," + ydir + "," + zdir + ",'" + year + "-" + df.format(month) + "-" + df.format(day) + "');", new Object[]{filename});
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is not synchronized itself; it is only safe because its callers in this class
     * hold the class lock.
     */
    private static void init(){

        if (db==null) {
            GLog.v("filesdbmanager","creating or opening database");
            db = SQLiteDatabase.openOrCreateDatabase(obtainCacheDatabaseFile(), null);

            GLog.v("filesdbmanager","creating tables if necessary");

            // we first create a table to store file names and directories of files.
            // this is an optimization, because when adding a new file to the cache,
            // we have to find the best directory (not overloaded), and it is very slow
            // to have to list all directories every time...

            // but must know if table is already created, so we try to create table.
            // this will fail if table exists
            try {
                // A failing CREATE is the normal sign that the table already exists.
                if (MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
                    db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME, alwayskeep INTEGER);");
                } else {
                    db.execSQL("CREATE TABLE FileDates (filename TEXT, xdir INTEGER, ydir INTEGER, zdir INTEGER, filedate DATETIME);");
                }
            } catch (Exception e) {
                GLog.w("filesdbmanager","tables already created");
            }

            try {
                // creating an index make selects faster
                db.execSQL("CREATE UNIQUE INDEX IndexFilename ON FileDates (filename);");
            } catch (Exception e) {
                // index already created
            }

            try{
                // this command avoids to have to wait
                db.execSQL("PRAGMA SYNCHRONOUS=OFF;");
            }catch(Exception e){
                GLog.e("filesdbmanager","error in pragma", e);
            }

            // The current directory must be chosen before addMaptile first uses currentxdir.
            initCurrentStorageDir();

            // cleans the map tiles if necessary
            if(MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
                processMaptilesCleaning();
            }
        }

    }

    private static synchronized void initCurrentStorageDir(){
        // we try to find a directory, with a maximum count of files.
        // we use a special query and special entries that mark the end of directories
        Cursor c = db.rawQuery("SELECT xdir, ydir, zdir, COUNT(FileName) FROM FileDates GROUP BY xdir, ydir, zdir HAVING COUNT (FileName)<501;", null);
        if (c.getCount() > 0) {
            c.moveToNext();
            currentxdir = c.getInt(0);
            currentydir = c.getInt(1);
            currentzdir = c.getInt(2);
            // we remove one to the count, so that when we put a file, we always test if new directory needed, even if
            // actually directory is not full.
            currentcount = c.getInt(3)-1;
            c.close();

        }else{

            // we did not find any directory with free space. Maybe the table is empty.
            c.close();
            // No tiles at all means the first directory, 0/0/0, is used. Its marker may already
            // exist, and the unique index would then reject the insert below.
            if(getAllMaptilesCount() == 0){
                currentxdir = 0;
                currentydir = 0;
                currentzdir = 0;
            } else {

                // there are maptiles added, but their are no directories with free space... we need to add a brand new directory, with next xdir..
                // first, we find the maximum values of directories that exist...
                c = db.rawQuery("SELECT MAX (zdir) FROM FileDates;", null);
                c.moveToNext();
                int maxzdir = c.getInt(0);
                c.close();
                c = db.rawQuery("SELECT MAX (ydir) FROM FileDates WHERE zdir=" + maxzdir + ";", null);
                c.moveToNext();
                int maxydir = c.getInt(0);
                c.close();
                c = db.rawQuery("SELECT MAX (xdir) FROM FileDates WHERE zdir=" + maxzdir + " AND ydir=" + maxydir + ";", null);
                c.moveToNext();
                int maxxdir = c.getInt(0);
                c.close();

                // then we increase values, to get new directory name
                if (maxxdir < 50) {
                    currentxdir = maxxdir + 1;
                    currentydir = maxydir;
                    currentzdir = maxzdir;
                } else if (maxydir < 50) {
                    currentxdir = 0;
                    currentydir = maxydir + 1;
                    currentzdir = maxzdir;
                } else {
                    currentxdir = 0;
                    currentydir = 0;
                    currentzdir = maxzdir + 1;
                }
            }

            //  we create new directory, and insert special new dir marker in GROUP
            currentcount = 0;
            File futurecurrentdir = new File(obtainCacheDirectory().getAbsolutePath() + File.separator + currentzdir + File.separator + currentydir+ File.separator + currentxdir);
            futurecurrentdir.mkdirs();

            if (MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
                db.execSQL("INSERT INTO FileDates VALUES ('EMPTY" + currentzdir + "/" + currentydir + "/" + currentxdir + "'," + currentxdir + "," + currentydir + "," + currentzdir + ",'2099-01-01',1);");
            } else {
                db.execSQL("INSERT INTO FileDates VALUES ('EMPTY" + currentzdir + "/" + currentydir + "/" + currentxdir + "'," + currentxdir + "," + currentydir + "," + currentzdir + ",'2099-01-01');");
            }
        }
    }

    /**
     * Add a maptile to cache.
     *
     * @param filename Name of the tile
     * @param deletebeforeadding If the tile must be removed before adding it
     * @param alwayskeep If the tile must never be removed. (manual deletion or clearing of DB is needed)
     * @return The tile directory
     */
    public static synchronized String addMaptile(String filename, boolean deletebeforeadding, boolean alwayskeep){

	    Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int day = c.get(Calendar.DATE);

        init();

        // we add the maptile
	    int alwayskeepvalue = 0;
	    if (alwayskeep) alwayskeepvalue = 1;

        // The old row is removed first because the unique filename index would reject a duplicate
        // insert.
        if (deletebeforeadding) deleteMaptile(filename, true);

        // The test runs before the increment, so a directory receives at most
        // MAX_FILES_PER_DIRECTORY tiles.
        if (currentcount >= MAX_FILES_PER_DIRECTORY) initCurrentStorageDir();

        // adding new file to this directory
        currentcount++;
        DecimalFormat df = new DecimalFormat("00");
        if(MapCacheOptions.getInstance().getDatabaseFormat() == 501) {
            db.execSQL("INSERT INTO FileDates VALUES (?," + currentxdir + "," + currentydir + "," + currentzdir + ",'" + year + "-" + df.format(month) + "-" + df.format(day) + "'," + alwayskeepvalue + ");", new Object[]{filename});
        }else{
            db.execSQL("INSERT INTO FileDates VALUES (?," + currentxdir + "," + currentydir + "," + currentzdir + ",'" + year + "-" + df.format(month) + "-" + df.format(day) + "');", new Object[]{filename});
        }

        // we clean cache with max amount and keepofflinemaptiles if necessary
        if ((MapCacheOptions.getInstance().getDatabaseFormat() == 501)&&(!alwayskeep)) {
            // Cleaning runs on every 100th tile that is not always kept (counter 0 to 99); tiles
            // that are always kept never trigger it.
            if (addedmaptiles >= MAX_ADDED_MAPTILES_BEFORE_CLEANING - 1) {
	            processMaptilesCleaning();
                addedmaptiles = 0;
            } else {
	            addedmaptiles++;
            }
        }


        return currentzdir + File.separator + currentydir + File.separator + currentxdir;

    }

	public static synchronized int getDownloadedMaptilesCount(){
		init();
		// This uses the alwayskeep column, so it fails on databases without format 501.
		Cursor c = db.rawQuery("select COUNT (filename) from FileDates WHERE alwayskeep=0 AND FileName NOT LIKE 'EMPTY%';", null);
		c.moveToNext();
		int nelem = c.getInt(0);
		c.close();
		return nelem;
	}

	public static synchronized int getMaximumMaptiles() {return MapCacheOptions.getInstance().getMaximumMapTiles();}
    public static synchronized int getRemainingMaptiles(){
        return getMaximumMaptiles()-getDownloadedMaptilesCount();
    }

	/**
	 * Checks how many maptiles are more than those allowed in cache, and deletes
	 * the oldest maptiles if necessary.
	 */
    private static synchronized void processMaptilesCleaning(){
	    int maptilescount = getDownloadedMaptilesCount();
	    // we get the number of tiles to delete to match with maptiles
	    int tilestodelete = maptilescount - getMaximumMaptiles();
	    if (tilestodelete > 0) {
		    // if necessary we do delete the oldest files
		    Cursor c = db.rawQuery("select filename, xdir, ydir, zdir from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%' order by oid limit " + tilestodelete + ";", null);
		    //we iterate cursor
		    while (c.moveToNext()) {
			    String filename = c.getString(0);
			    int filexdir = c.getInt(1);
			    int fileydir = c.getInt(2);
			    int filezdir = c.getInt(3);

			    File file = new File(obtainCacheDirectory().getAbsolutePath() + File.separator + filezdir + File.separator + fileydir + File.separator + filexdir + File.separator + filename);
			    boolean deleted = file.delete();
			    if (!deleted && !file.exists()) {
			    }
		    }
		    c.close();

		    // we remove file from the database
		    db.execSQL("DELETE FROM FileDates WHERE filename IN (select filename from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%' order by oid limit " + tilestodelete + ");");

	    }
    }

    /**
     * Returns the directory of a maptile, given its file name.
     * @param filename Name of the map tile to get directory for.
     * @return The tile directory, or null if the tile is not in the database.
     */
    public static synchronized String getDirectoryForFile(String filename){

	    String s = null;
        init();

        // we query the file name
        Cursor c = db.rawQuery("SELECT xdir, ydir, zdir from FileDates where filename = ?;", new String[]{filename});
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        c.moveToNext();
        int filexdir = c.getInt(0);
        int fileydir = c.getInt(1);
        int filezdir = c.getInt(2);
        c.close();

	    s = filezdir+ File.separator +fileydir+ File.separator +filexdir;
        return s;

    }

    /**
     * Checks if the file FileName exists, considering the cache file information database table,
     * and updates its date in the database if it does.
     *
     * @param filename Name of the map tile to check existence for
     * @return True if the file exists. False if the file does not exist.
     */
    public static synchronized boolean checkIfFileExistsAndRecreateDatabaseEntry(String filename) {

        init();

        // we query the file
        boolean format501 = MapCacheOptions.getInstance().getDatabaseFormat() == 501;
        Cursor c = db.rawQuery("SELECT xdir, ydir, zdir" + (format501 ? ", alwayskeep" : "") + " from FileDates where filename = ?;", new String[]{filename});
        if (c.getCount() == 0) {
            c.close();
            return false;
        }
        // if the file exists, we must update its date in database
        c.moveToNext();
        int filexdir = c.getInt(0);
        int fileydir = c.getInt(1);
        int filezdir = c.getInt(2);
        int alwayskeep = format501 ? c.getInt(3) : 0;
        c.close();

        // The row is deleted and inserted again to get a new oid, so the tile moves to the newest
        // end of the oid-ordered cleaning. The alwayskeep value is kept only with format 501.
        db.execSQL("DELETE FROM FileDates WHERE Filename = ?;", new Object[]{filename});

        Calendar c_update = Calendar.getInstance();
        int year = c_update.get(Calendar.YEAR);
        int month = c_update.get(Calendar.MONTH)+1;
        int day = c_update.get(Calendar.DATE);
        DecimalFormat df = new DecimalFormat("00");

        if (format501) {
            db.execSQL("INSERT INTO FileDates VALUES (?," + filexdir + "," + fileydir + "," + filezdir + ",'" + year + "-" + df.format(month) + "-" + df.format(day) + "'," + alwayskeep + ");", new Object[]{filename});
        } else {
            db.execSQL("INSERT INTO FileDates VALUES (?," + filexdir + "," + fileydir + "," + filezdir + ",'" + year + "-" + df.format(month) + "-" + df.format(day) + "');", new Object[]{filename});
        }

        return true;

    }

    public static synchronized int getAllMaptilesCount(){
        init();
        Cursor c = db.rawQuery("SELECT COUNT(filename) from FileDates WHERE FileName NOT LIKE 'EMPTY%';", null);
        c.moveToNext();
        int nelem =  c.getInt(0);
        c.close();
        return nelem;
    }

    /**
     * Deletes a file from database, and optionally from hard disk.
     * @param filename Name of the file to delete from cache.
     * @param reallydeletefile If set to true, also deletes the file in hard disk.
     */
    public static synchronized void deleteMaptile(String filename, boolean reallydeletefile){

	    File file;
        init();

	    if (reallydeletefile) {
		    // we query the file
		    Cursor c = db.rawQuery("SELECT xdir, ydir, zdir from FileDates WHERE Filename = ?;", new String[]{filename});

            if (c.getCount()>0) {
                c.moveToNext();
                int filexdir = c.getInt(0);
                int fileydir = c.getInt(1);
                int filezdir = c.getInt(2);
                file = new File(obtainCacheDirectory().getAbsolutePath() + File.separator + filezdir + File.separator + fileydir + File.separator + filexdir + File.separator + filename);
                file.delete();
            }
            c.close();
	    }

        // we remove this file from the database
	    db.execSQL("DELETE FROM FileDates WHERE Filename = ?;", new Object[]{filename});

    }

    /**
     * Removes files that are too old (in database and optionally in hard disk).
     *
     * @param reallydeletefile If set to true, also deletes files in hard disk. Else, only the database entries are removed.
     */
    public static synchronized void deleteMaptilesOlderThan(int days, boolean reallydeletefile){

        GLog.v("filesdbmanager","deleting files older than " + days + " days");

        init();

        // we determine the limit date
        Calendar c_old = Calendar.getInstance();
        c_old.add(Calendar.DATE, -days);
        int year = c_old.get(Calendar.YEAR);
        int month = c_old.get(Calendar.MONTH)+1;
        int day = c_old.get(Calendar.DATE);
        DecimalFormat df = new DecimalFormat("00");
        // tiles flagged always-keep stay (only format 501 has the alwayskeep column)
        String keep = MapCacheOptions.getInstance().getDatabaseFormat() == 501 ? "alwayskeep=0 AND " : "";

	    File file;
	    if (reallydeletefile) {

	        // we query the files
		    Cursor c = db.rawQuery("SELECT filename, xdir, ydir, zdir from FileDates where " + keep + "filedate < '" + year + "-" + df.format(month) + "-" + df.format(day) + "';", null);
		    int nelem = c.getCount();
            GLog.v("filesdbmanager",nelem +" files found");
		    while (c.moveToNext()) {
			    String filename = c.getString(0);
			    int filexdir = c.getInt(1);
			    int fileydir = c.getInt(2);
			    int filezdir = c.getInt(3);

			    file = new File(obtainCacheDirectory().getAbsolutePath() + File.separator + filezdir + File.separator + fileydir + File.separator + filexdir + File.separator + filename);
			    file.delete();
		    }
		    c.close();
	    }

        // we remove file from the database
        db.execSQL("delete from FileDates where " + keep + "filedate < '" + year + "-" + df.format(month) + "-" + df.format(day) + "';");

    }

    /**
     * Clears all maptiles from hard disk cache.
     */
    public static synchronized void deleteAllMaptiles(boolean keepflaggedmaptiles){

	    File file;

        GLog.v("filesdbmanager","deleting all files");

        init();

        // we query the files
	    Cursor c;
	    // Flagged tiles are kept only with format 501, because older formats have no alwayskeep
	    // column.
	    if ((keepflaggedmaptiles)&&(MapCacheOptions.getInstance().getDatabaseFormat() == 501)) {
		    c = db.rawQuery("SELECT filename, xdir, ydir, zdir from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%';", null);
	    }else{
		    c = db.rawQuery("SELECT filename, xdir, ydir, zdir from FileDates WHERE FileName NOT LIKE 'EMPTY%';", null);
	    }
	    int nelem = c.getCount();
        GLog.v("filesdbmanager",nelem +" files found");
	    while (c.moveToNext()) {
		    String filename = c.getString(0);
		    int filexdir = c.getInt(1);
		    int fileydir = c.getInt(2);
		    int filezdir = c.getInt(3);

		    file = new File(obtainCacheDirectory().getAbsolutePath() + File.separator + filezdir + File.separator + fileydir + File.separator + filexdir + File.separator + filename);
		    file.delete();
	    }
	    c.close();

        // we remove all files from database
	    if ((keepflaggedmaptiles)&&(MapCacheOptions.getInstance().getDatabaseFormat() == 501)) {
		    db.execSQL("delete from FileDates where alwayskeep=0 AND FileName NOT LIKE 'EMPTY%';");
	    }else{
		    // Directory markers are always kept, so directories can still be found afterwards.
		    db.execSQL("delete from FileDates WHERE FileName NOT LIKE 'EMPTY%';");
	    }
    }

    /**
     * Closes the sqlitedatabase. To be used to avoid locking database when we do not use it anymore.
     */
    public static synchronized void closeDB() {
        if (db != null) {
            try {
                // Any open transaction is rolled back; the error thrown when none is open is
                // ignored.
                db.execSQL("ROLLBACK;");
            } catch (Exception e) {
            }
            db.close();
            db = null;
        }
    }

    public static File obtainCacheDirectory(){
        File cacheFile = new File(MapCacheOptions.getInstance().getCacheStoragePath());

        return cacheFile;
    }

    public static File obtainCacheDatabaseFile(){
        // The database file lives inside the cache directory itself, next to the z-level folders.
        File file = new File(MapCacheOptions.getInstance().getCacheStoragePath() + File.separator + MapCacheOptions.getInstance().getCacheDatabaseName());
        return file;
    }

}
