package com.fenvelin.libs.maps.libs;

import android.os.Environment;

import com.fenvelin.libs.managers.FilesDBManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Provides utility methods to handle files stored in the cache directory.
 *
 */
public class CacheFilesUtils {

    /**
     * Opens a file from cache
     * @param filename Name of the file.
     * @param longdirname Name of the associated data directory, relative to the cache directory.
     * @return The byte array of the file, or null if it did not exist or a problem occurred.
     */
    public static byte[] open(String filename, String longdirname){
        // We open the file.
        byte[] readbytes = null;

        // Any failure, including a missing file, is swallowed and reported as null; the whole file
        // is read into one array, so its length must fit in an int.
        try {
            Environment.getExternalStorageDirectory();
            File file = new File(FilesDBManager.obtainCacheDirectory().getAbsolutePath() + File.separator + longdirname + File.separator + filename);

            FileInputStream dis = new FileInputStream(file);
            readbytes = new byte[(int)file.length()];
            // A single read call is trusted to fill the whole array; the stream is not closed if
            // an exception is thrown first.
            dis.read(readbytes);
            dis.close();
        }catch(Exception e){
            readbytes = null;
        }

        return readbytes;
    }

    /**
     * Save a file into cache. An already existing file is not overwritten.
     * @param longdirname Name of the associated data directory, relative to the cache directory.
     * @param filename Name of the file.
     * @param filebytes Byte array of the file
     * @return True if the file could be saved, false if not.
     */
    public static boolean save(String longdirname, String filename, byte[] filebytes){

        // parameters control
        if ( (filebytes==null) ) return false;

        // We save the file in directory
        boolean result = false;
        Environment.getExternalStorageDirectory();
        File file = new File(FilesDBManager.obtainCacheDirectory().getAbsolutePath() + File.separator + longdirname + File.separator + filename);

        // An existing file is never overwritten, and false is returned without writing anything.
        if (file.exists()) return result;

        try {
            // The directory is not created here, so saving fails unless the directory already
            // exists.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(filebytes);
            fos.close();

            result = true;

        }catch(Exception e){
            e.printStackTrace();
            result = false;
        }

        return result;
    }

}
