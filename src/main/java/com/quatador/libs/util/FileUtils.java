/*
 * File and stream helpers for copying, recursive deletion, reading text from files, raw resources
 * and assets, testing writability and unpacking zips. Every text reader goes through readText,
 * which decodes UTF-8 and always closes the stream it is given.
 */
package com.quatador.libs.util;

import com.fenvelin.libs.app.App;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

	/**
	 * Overwrites dst. The nested finally blocks close both streams even when the copy fails.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				IOUtils.copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes a file, or a directory with everything inside it.
	 */
	public static boolean deleteFile(File file) {
		// listFiles returns null for a plain file or an unreadable directory, so the recursion
		// stops there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// Returns whether this file itself was deleted. A child that could not be deleted makes a
		// directory fail here, since a non-empty directory cannot be deleted.
		return file.delete();
	}

	private static String readText(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line endings of any kind come back as a single newline, and none follows the
				// last line.
				if (sb.length() > 0) sb.append('\n');
				sb.append(line);
			}
			return sb.toString();
		} finally {
			reader.close();
		}
	}

	/**
	 * The text of the file, lines joined by '\n' without a final one; null when it can't be read.
	 */
	public static String getStringFromFile(File file) {
		try {
			return readText(new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The text of a raw resource of the application; throws when there is no such resource.
	 */
	public static String getStringFrowRessource(int resId) {
		try {
			// openRawResource throws Resources.NotFoundException for an unknown id; an IOException
			// while reading is rethrown unchecked.
			return readText(App.getGlobalResources().openRawResource(resId));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The text of an asset of the application; throws when there is no such asset.
	 */
	public static String getStringFromAsset(String path) throws IOException {
		return readText(App.getGlobalResources().getAssets().open(path));
	}

	public static boolean isFileInAssets(String path) {
		try {
			// Existence is tested by opening the asset and closing it at once.
			App.getGlobalResources().getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Whether a file can really be created in the directory (write permission bits can lie on
	 * removable storage).
	 */
	public static boolean isPathReallyWritable(File dir) {
		// nanoTime in the name makes a clash with an existing file unlikely, and createNewFile
		// returns false if one exists anyway.
		File probe = new File(dir, ".writetest" + System.nanoTime());
		try {
			if (!probe.createNewFile()) return false;
			return probe.delete();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unpacks the zip file named zipname found in the directory path into that directory. Entries
	 * that would land outside of it are refused.
	 */
	public static boolean unpackZip(String path, String zipname) {
		try {
			File dir = new File(path);
			// The trailing separator stops a sibling such as /data/appx from passing the prefix
			// test for /data/app.
			String dirPath = dir.getCanonicalPath() + File.separator;
			ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(dir, zipname)));
			try {
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					File out = new File(dir, ze.getName());
					if (!out.getCanonicalPath().startsWith(dirPath)) {
						// Entries already written stay on disk when a later entry is refused.
						throw new IOException("Invalid zip entry: " + ze.getName());
					}
					if (ze.isDirectory()) {
						out.mkdirs();
					} else {
						// Parent folders are created here because a file entry need not be
						// preceded by an entry for its directory.
						out.getParentFile().mkdirs();
						OutputStream fout = new FileOutputStream(out);
						try {
							IOUtils.copy(zis, fout);
						} finally {
							fout.close();
						}
					}
					zis.closeEntry();
				}
			} finally {
				zis.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
