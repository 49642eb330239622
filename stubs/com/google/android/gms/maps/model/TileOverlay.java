// Stand-in for Google Play services Maps v2 (TileOverlay), written from the app's calls: asks its provider,
// on loader threads, for the tiles in view at the whole zoom level below the camera's, keeps them until
// clearTileCache, and paints them scaled to the camera's zoom.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike Google's TileOverlay, there is no fade-in or transparency setting here.
 */
public final class TileOverlay extends Shape {
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "tile-loader");
        t.setDaemon(true);
        return t;
    });
    private static final Object PENDING = new Object(), NONE = new Object();
    private final TileProvider provider;
    /** "z/x/y" -> Bitmap, or PENDING while asked, or NONE when the provider had no tile */
    private final Map<String, Object> tiles = new ConcurrentHashMap<String, Object>();

    public TileOverlay(GoogleMap map, TileOverlayOptions o) {
        super(map, "to");
        provider = o.provider;
        zIndex = o.zIndex;
    }

    public void clearTileCache() {
        tiles.clear();
        changed();
    }

    @Override
    public int layer() {
        return 0;
    }

    /** tiles in view as {x, y, z}, x wrapped into 0..2^z-1, at most 100 */
    private List<int[]> tilesInView(Projection p) {
        List<int[]> list = new ArrayList<int[]>();
        int z = Math.max(0, (int) Math.floor(map.getCameraPosition().zoom));
        int n = 1 << z;
        LatLngBounds b = p.getVisibleRegion().latLngBounds;
        int x0 = tileX(b.southwest.longitude, n), x1 = tileX(b.northeast.longitude, n);
        if (x1 < x0) x1 += n;
        int y0 = Math.max(0, tileY(b.northeast.latitude, n)), y1 = Math.min(n - 1, tileY(b.southwest.latitude, n));
        for (int x = x0; x <= x1 && x - x0 < n; x++) {
            for (int y = y0; y <= y1 && list.size() < 100; y++) {
                list.add(new int[] { x % n, y, z });
            }
        }
        return list;
    }

    private static int tileX(double lon, int n) {
        return Math.min(n - 1, (int) Math.floor((lon + 180) / 360 * n));
    }

    private static int tileY(double lat, int n) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return (int) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * n);
    }

    /** stand-in hook: the map calls it whenever the view changes, to fetch the missing tiles in view */
    public void loadTiles(Projection p) {
        if (!visible || provider == null) return;
        for (final int[] t : tilesInView(p)) {
            final String key = t[2] + "/" + t[0] + "/" + t[1];
            if (tiles.putIfAbsent(key, PENDING) != null) continue;
            LOADER.execute(() -> {
                Object result = NONE;
                try {
                    Tile tile = provider.getTile(t[0], t[1], t[2]);
                    // Google's map asks again later when getTile returns null, but here a null is
                    // stored as NONE, the same as NO_TILE, and that tile is not asked for again
                    // until clearTileCache.
                    if (tile != null && tile.data != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                        if (bmp != null) result = bmp;
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                if (tiles.replace(key, PENDING, result)) map.shapeChanged(this, false);
            });
        }
    }

    @Override
    public void draw(Canvas c, Projection p) {
        CameraPosition camera = map.getCameraPosition();
        for (int[] t : tilesInView(p)) {
            Object bmp = tiles.get(t[2] + "/" + t[0] + "/" + t[1]);
            if (!(bmp instanceof Bitmap)) continue;
            double n = 1 << t[2];
            double lon = t[0] / n * 360 - 180;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * t[1] / n))));
            Point nw = p.toScreenLocation(new LatLng(lat, lon));
            float size = (float) (256 * Math.pow(2, camera.zoom - t[2]));
            c.save();
            c.translate(nw.x, nw.y);
            c.rotate(-camera.bearing);
            c.drawBitmap((Bitmap) bmp, null, new RectF(0, 0, size, size), null);
            c.restore();
        }
    }
}
