/*
 * Prepares the folder tree under the current storage path before anything is written there.
 */
package com.quatador.libs.util;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;

import java.io.File;

public class ApplicationStorageUtils {

	/**
	 * Creates the application folder on the current storage and the folders the code expects in
	 * it (map cache, GPX import, elevation files, downloaded content).
	 */
	public static void createDirectoriesIfNeeded() {
		File root = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
		String[] subdirs = {S.getCacheDirName(), "gpx_import", "dtm", "moredata"};
		for (String subdir : subdirs) {
			File dir = new File(root, subdir);
			// mkdirs also creates the application folder itself on the first pass; a failure is
			// not reported.
			if (!dir.exists()) dir.mkdirs();
		}
	}
}
