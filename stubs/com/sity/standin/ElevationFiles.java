// Stand-in for the elevation file host (dtm-files.example, see StandInServer): builds the SRTM3 .hgt
// file of a one-degree cell, zipped, as the app's area download asks for it.
package com.sity.standin;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ElevationFiles {

	/** SRTM3: 1201 rows of 1201 big-endian 16-bit heights in metres, the north row first. */
	static final int SIZE = 1201;

	private static final Map<String, byte[]> zips = new HashMap<String, byte[]>();

	/** The path /dtm/N50E006.hgt.zip; 404 when it names no cell that SRTM covers. */
	static Backend.Response handle(String path) {
		if (!path.matches("/dtm/[NS]\\d{2}[EW]\\d{3}\\.hgt\\.zip"))
			return new Backend.Response(404, "text/plain", new byte[0]);
		String name = path.substring(5, path.length() - 4);
		int lat = Integer.parseInt(name.substring(1, 3)) * (name.charAt(0) == 'N' ? 1 : -1);
		int lon = Integer.parseInt(name.substring(4, 7)) * (name.charAt(3) == 'E' ? 1 : -1);
		// Unlike SRTM, whose files cover only land from 60°N to 56°S, this stub serves every cell
		// up to 59 degrees north or south, sea included.
		if (Math.abs(lat) > 59 || Math.abs(lon) > 179)
			return new Backend.Response(404, "text/plain", new byte[0]);
		try {
			return new Backend.Response(200, "application/zip", zip(name, lat, lon));
		} catch (Exception e) {
			return new Backend.Response(500, "text/plain", e.toString().getBytes());
		}
	}

	/** Height of a point: rolling hills, 150 m to 650 m, the same on both sides of a cell border. */
	static int height(double lat, double lon) {
		// A smooth formula stands in for measured terrain here.
		return (int) Math.round(400 + 150 * Math.sin(lat * 12) + 100 * Math.cos(lon * 9));
	}

	private static synchronized byte[] zip(String name, int lat, int lon) throws Exception {
		byte[] zip = zips.get(name);
		if (zip == null) {
			byte[] hgt = new byte[SIZE * SIZE * 2];
			for (int r = 0; r < SIZE; r++) {
				for (int c = 0; c < SIZE; c++) {
					int h = height(lat + 1 - r / 1200.0, lon + c / 1200.0);
					int i = (r * SIZE + c) * 2;
					hgt[i] = (byte) (h >> 8);
					hgt[i + 1] = (byte) h;
				}
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(bos);
			zos.putNextEntry(new ZipEntry(name));
			zos.write(hgt);
			zos.closeEntry();
			zos.close();
			zip = bos.toByteArray();
			zips.put(name, zip);
		}
		return zip;
	}
}
