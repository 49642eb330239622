// Stand-in for Google Play services Maps v2 (Projection), written from the app's calls: screen points <->
// LatLng for one camera, in Web Mercator with 256 px tiles, turned by the camera bearing around the centre of
// the padded view; the tilt is not drawn (the map stays flat).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width, height;
    private final double cx, cy, size, cos, sin;

    Projection(CameraPosition camera, int width, int height, int[] padding) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        cx = (width + padding[0] - padding[2]) / 2.0;
        cy = (height + padding[1] - padding[3]) / 2.0;
        size = worldSize(camera.zoom);
        cos = Math.cos(Math.toRadians(camera.bearing));
        sin = Math.sin(Math.toRadians(camera.bearing));
    }

    static double worldSize(double zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** in pixels at zoom 0 (0..256) */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    static double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * 256;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / 256))));
    }

    static double longitude(double worldX) {
        return worldX / 256 * 360 - 180;
    }

    public Point toScreenLocation(LatLng location) {
        double k = size / 256;
        double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * k;
        dx -= size * Math.round(dx / size); // the nearest copy of the world
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * k;
        return new Point((int) Math.round(cx + dx * cos + dy * sin), (int) Math.round(cy - dx * sin + dy * cos));
    }

    /** {latitude, longitude not wrapped} */
    private double[] unproject(double sx, double sy) {
        double k = 256 / size;
        double dx = ((sx - cx) * cos - (sy - cy) * sin) * k, dy = ((sx - cx) * sin + (sy - cy) * cos) * k;
        return new double[] { latitude(worldY(camera.target.latitude) + dy), camera.target.longitude + dx * 360 / 256 };
    }

    public LatLng fromScreenLocation(Point point) {
        double[] ll = unproject(point.x, point.y);
        return new LatLng(ll[0], ll[1]);
    }

    /** the smallest box holding the four corners of the view */
    public VisibleRegion getVisibleRegion() {
        double south = 90, north = -90, west = Double.MAX_VALUE, east = -Double.MAX_VALUE;
        for (double[] corner : new double[][] { { 0, 0 }, { width, 0 }, { 0, height }, { width, height } }) {
            double[] ll = unproject(corner[0], corner[1]);
            south = Math.min(south, ll[0]);
            north = Math.max(north, ll[0]);
            west = Math.min(west, ll[1]);
            east = Math.max(east, ll[1]);
        }
        if (east - west >= 360) {
            west = -180;
            east = 179.999999;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }
}
