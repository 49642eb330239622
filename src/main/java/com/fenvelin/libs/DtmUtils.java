/*
 * Locates the dtm elevation folder under the current storage directory and routes cache clearing
 * and altitude lookups to HgtReader. Each call re-derives the path from current storage before
 * asking HgtReader.getInstance for a reader.
 */
package com.fenvelin.libs;

import com.fenvelin.globals.S;
import com.fenvelin.libs.maps.HgtReader;
import com.quatador.libs.util.FileUtils;

import java.io.File;

public class DtmUtils
{
	public static HgtReader getHgtReader() {
		return HgtReader.getInstance(getDtmDirectoryPath());
	}

	public static void clearCache() {
		getHgtReader().clearCache();
	}

	public static double getAltitude(double latitude, double longitude) {
		return getHgtReader().getElevationFromHgt(latitude, longitude);
	}

	public static String getDtmDirectoryPath() {
		String dtmdirectorypath = StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "dtm";
		return dtmdirectorypath;
	}
	
	public static File getDtmDirectory() {
		return new File(getDtmDirectoryPath());
	}
	
	public static boolean isExistingDtmFile() {
		boolean exists = false;
		File dtmdir = getDtmDirectory();
		if (dtmdir.exists() && dtmdir.isDirectory())
		{
			File[] files = dtmdir.listFiles();
			if (files != null && dtmdir.listFiles().length > 0)
				exists = true;
		}
		return exists;
	}

	/**
	 * The folder is deleted and recreated empty, and the reader's cache is cleared afterwards.
	 */
	public static void clearDtmFiles() {
		FileUtils.deleteFile(getDtmDirectory());
		getDtmDirectory().mkdir();
		clearCache();
	}

	public static boolean hasDtmFile(final String hgtfilepath) {
		File hgtfilepathreturned = new File(hgtfilepath);
		if(hgtfilepathreturned.exists()) {
			// A file counts only when its size is exactly 2884802 bytes; a partial or differently
			// sized file gives false.
			if(hgtfilepathreturned.length() == 2884802L )
				return true;
		}
		return false;
	}

}
