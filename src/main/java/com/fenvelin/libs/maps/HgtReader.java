/*
 * Looks up ground elevation from SRTM .hgt tiles, one file per whole degree of latitude and
 * longitude, each a 1201 by 1201 grid of big-endian 16-bit samples. getElevationFromHgt derives
 * the tile name from the coordinates and loads that tile from the first configured directory
 * holding it into a small cache. It then reverses the tile's rows so row 0 is the south edge, and
 * reads the nearest sample. Missing tiles, read errors, void samples and out-of-range cells yield
 * NaN. Cache access is synchronized on the reader, and getInstance keeps one shared reader.
 */
package com.fenvelin.libs.maps;

import com.fenvelin.libs.util.GeoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;

public class HgtReader {

    /**
     * Only the first call's path counts; later calls return the same reader whatever path they
     * pass.
     */
    public static synchronized HgtReader getInstance(final String hgt_directory_path) {

        if (instance == null) {
            System.out.println("----- INSTANCIATING HgtReader -----");
            instance = new HgtReader(hgt_directory_path);
        }

        return instance;
    }


    public HgtReader(final String hgt_directory_path) {
        this.hgt_directories_paths = new ArrayList<String>();
        this.hgt_directories_paths.add(hgt_directory_path);
    }

    public HgtReader(final ArrayList<String> hgt_directories_paths) {
        this.hgt_directories_paths = hgt_directories_paths;
    }

    public synchronized void clearCache() {
        this.cache.clear();
    }

    public double getElevationFromHgt(final double lat, final double lon) {
        return getElevationFromHgt(lat, lon, false);
    }

    /**
     * With approximate false, reads the single nearest sample; with true, blends four neighbours
     * offset by d degrees north, south, east and west.
     */
    public synchronized double getElevationFromHgt(final double lat, final double lon, final boolean approximate) {

        double result;

        if (approximate) {

            // Weighted average of the four neighbouring samples
            final double d = 0.0008326394671107411;
            // Each weight is d_meters minus the GeoUtils distance to that neighbour, so nearer
            // neighbours weigh more; dividing by importance_sum below makes the weights add up to
            // one.
            final double d_meters = d * ONE_DEGREE;

            final double importance_1 = d_meters - GeoUtils.distanceBetween(lat+d, lon, lat, lon);
            double elevation_1 = getElevationFromHgt(lat + d, lon, false);

            final double importance_2 = d_meters - GeoUtils.distanceBetween(lat-d, lon, lat, lon);
            double elevation_2 = getElevationFromHgt(lat - d, lon, false);

            final double importance_3 = d_meters - GeoUtils.distanceBetween(lat, lon+d, lat, lon);
            double elevation_3 = getElevationFromHgt(lat, lon + d, false);

            final double importance_4 = d_meters - GeoUtils.distanceBetween(lat, lon-d, lat, lon);
            double elevation_4 = getElevationFromHgt(lat, lon - d, false);

            final double elevation = getElevationFromHgt(lat, lon, false);

            // A missing neighbour takes the centre sample's value; if the centre is NaN too, the
            // result stays NaN.
            if (Double.isNaN(elevation_1) || Double.isNaN(elevation_2) || Double.isNaN(elevation_3) || Double.isNaN(elevation_4)) {

                elevation_1 = Double.isNaN(elevation_1) ? elevation : elevation_1;
                elevation_2 = Double.isNaN(elevation_2) ? elevation : elevation_2;
                elevation_3 = Double.isNaN(elevation_3) ? elevation : elevation_3;
                elevation_4 = Double.isNaN(elevation_4) ? elevation : elevation_4;
            }

            final double importance_sum = importance_1 + importance_2 + importance_3 + importance_4;

            result = (importance_1 / importance_sum) * elevation_1 + (importance_2 / importance_sum) * elevation_2 + (importance_3 / importance_sum) * elevation_3 + (importance_4 / importance_sum) * elevation_4;

            System.out.println("elevation_1 = "+elevation_1+" elevation_2 = "+elevation_2+" elevation_3 = "+elevation_3+" elevation_4 = "+elevation_4);
            System.out.println("result of average = "+result);
            System.out.println("true elevation = "+elevation);
            System.out.println("elevation returned = "+result);

        } else {

            try {

                // Tile naming and readElevation use the same floor logic, so the tile loaded is
                // the one readElevation looks up.
                final String file = getHgtFileName(lat, lon);

                loadFileInCacheIfNeeded(file);

                result = readElevation(lat, lon);

            } catch (final FileNotFoundException e) {
                e.printStackTrace();
                result = NO_ELEVATION;
            } catch (final Exception ioe) {
                ioe.printStackTrace();
                result = NO_ELEVATION;
            }
        }

        return result;
    }

    private synchronized void loadFileInCacheIfNeeded(final String filename) throws FileNotFoundException, Exception {

        if (!cache.containsKey(filename)) {

            // When 5 tiles are held the whole cache is emptied, not one entry, so a sixth tile
            // leaves only itself cached.
            if (cache.size() >= 5) {
                System.out.println("clearing cache");
                clearCache();
            }

            System.out.println("not in cache - loading file "+filename);

            // The null placeholder goes in first, so if no directory has the file, or loading
            // throws, later lookups find the key and readElevation returns NaN without searching
            // again.
            cache.put(filename, null);

            // Directories are tried in list order; the first containing the file wins.
            for (String location : hgt_directories_paths) {

                final String fullPath = new File(location, filename).getPath();

                final File f = new File(fullPath);

                if (f.exists()) {

                    final ShortBuffer data = readHgtFile(fullPath);

                    swapBufferRows(data);

                    cache.put(filename, data);

                    return;
                }


            }

        }

    }

    private void swapBufferRows(final ShortBuffer data) {

        // Swaps row i with row 1200 - i for i from 0 to 599, leaving middle row 600 in place. HGT
        // rows run north to south, so afterwards row index grows with latitude.
        for (int i = 0, j = 1200; i < j; i++, j--) {

            int iLo = i * 1201;
            int iHi = j * 1201;
            for (int k = 0; k < 1201; k++) {

                short s = data.get(iLo + k);
                data.put(iLo + k, data.get(iHi + k));
                data.put(iHi + k, s);
            }

        }
    }

    private ShortBuffer readHgtFile(final String file) throws Exception {

        ShortBuffer sb = null;

        FileChannel fc = null;

        try {

            fc = new FileInputStream(file).getChannel();

            ByteBuffer bb = ByteBuffer.allocateDirect((int) fc.size());

            // A single read may fill only part of the buffer, so reading repeats until it is full.
            while (bb.remaining() > 0) {
                fc.read(bb);
            }
            // flip makes the bytes just written readable from position 0.
            bb.flip();

            // The short view indexes samples, not bytes, so sample n is at index n.
            sb = bb.order(ByteOrder.BIG_ENDIAN).asShortBuffer();

        } finally {

            if (fc != null) {
                fc.close();
            }
        }

        return sb;
    }

    private synchronized double readElevation(final double dLat, final double dLon) {

        double result;

        String tag = getHgtFileName(dLat, dLon);

        ShortBuffer sb = cache.get(tag);

        if (sb == null) {
            result = NO_ELEVATION;

        } else {

            // Adding 90 before the int cast makes truncation act as floor for latitudes above -90:
            // -0.5 gives (int)89.5 - 90 = -1, while (int)-0.5 would give 0.
            int iLat = (int) (90 + dLat) - 90;

            int iLon;

            // Longitude 180 belongs to the tile starting at -180.
            if (180.0 == dLon) {
                iLon = -180;
            } else {
                iLon = (int) (180 + dLon) - 180;
            }

            double dLatFrac = dLat - iLat;

            double dLonFrac = dLon - iLon;
             

            // Adding 0.5 rounds to the nearest sample: latitude 45.25 has fraction 0.25, giving
            // row (int)300.5 = 300 counted north from the south edge; longitude 6.7 gives col 840.
            int row = (int) (1200 * dLatFrac + 0.5);

            int col = (int) (1200 * dLonFrac + 0.5);

            // Row-major index with 1201 samples per row: row 300, col 840 gives 300 * 1201 + 840 =
            // 361140.
            int cell = (row * 1201) + col;

            if (cell < sb.limit()) {
                short ele = sb.get(cell);
                result = ele == HGT_VOID ? NO_ELEVATION : ele;

            } else {
                result = NO_ELEVATION; // there are only 1201 * 1201 srtm data points per hgt file.
            }
        }

        return result;
    }

    /**
     * Latitude 45.25, longitude 6.7 gives N45E006.hgt, and -0.5, -0.5 gives S01W001.hgt; each name
     * is the tile's south-west corner.
     */
    public static String getHgtFileName(final double dLat, final double dLon) {

        int iLat = (int) (90 + dLat) - 90;

        int iLon;

        if (180.0 == dLon) {
            iLon = -180;
        } else {
            iLon = (int) (dLon + 180) - 180;
        }

        String fileName = String.format("%c%02d%c%03d%s", (iLat >= 0 ? 'N' : 'S'), Math.abs(iLat), (iLon >= 0 ? 'E' : 'W'), Math.abs(iLon), HGT_EXT);

        return fileName;
    }
    
    /**
     * Keeps the sign of d: frac(-1.25) is -0.25, not 0.75.
     */
    public static double frac(double d) {
        long iPart;
        double fPart;

        iPart = (long) d;
        fPart = d - iPart;
        return fPart;
        
    } 

    public static ArrayList<String> getHgtFileNames(final double minlat, final double minlon, final double maxlat, final double maxlon) {

        final ArrayList<String> filenames = new ArrayList<String>();

        final double maxlat1 = Math.ceil(maxlat);
        final double maxlon1 = Math.ceil(maxlon);

        // Steps one degree from the minimum corner up to the ceiling of the maximum, inclusive:
        // min 45.5, 6.2 and max 46.3, 7.1 give N45E006, N45E007, N46E006 and N46E007,
        // latitude-major.
        for (double lat = minlat; lat <= maxlat1; lat += 1) {

            for (double lon = minlon; lon <= maxlon1; lon += 1) {

                final String filename = getHgtFileName(lat, lon);

                filenames.add(filename);
            }
        }

        return filenames;
    }


    private ArrayList<String> hgt_directories_paths;

    /**
     * NaN never equals itself, so callers must test results with Double.isNaN.
     */
    private static double NO_ELEVATION = Double.NaN;

    public static final int HGT_ROW_LENGTH = 1201;

    public static final double ONE_DEGREE = 111120.0;

    public static final int HGT_VOID = -32768; // elevation value for void data areas.

    public static final String HGT_EXT = ".hgt";

    /**
     * Maps tile file name to its row-swapped samples, or to null when the tile was not found.
     */
    private final HashMap<String, ShortBuffer> cache = new HashMap<String, ShortBuffer>();

    private static HgtReader instance = null;

    private final static int SECONDS_PER_MINUTE = 60;
}
