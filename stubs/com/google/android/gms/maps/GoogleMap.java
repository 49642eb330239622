// Stand-in for Google Play services Maps v2 (GoogleMap), written from the app's calls. It keeps the camera
// (moves and animations land at once; the camera-change listener is called on the main thread afterwards),
// the map type, padding, markers, lines, circles, ground and tile overlays; it asks tile providers for the
// tiles in view, paints all of them on a plain view, and turns taps, long presses and one-finger pans into
// the listeners' calls. There are no Google base tiles: the normal map types show a plain background.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Shape;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** true when handled; otherwise the map shows the marker's info window and centres on it */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapSurface surface;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Shape> shapes = new CopyOnWriteArrayList<Shape>();
    private final UiSettings uiSettings = new UiSettings();
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private volatile int[] padding = new int[4];
    private int mapType = MAP_TYPE_NORMAL;
    private boolean cameraChangePosted, myLocationEnabled;
    private LocationSource locationSource;
    private OnCameraChangeListener onCameraChange;
    private OnMapClickListener onMapClick;
    private OnMapLongClickListener onMapLongClick;
    private OnMarkerClickListener onMarkerClick;
    private OnInfoWindowClickListener onInfoWindowClick;
    private OnMapLoadedCallback onMapLoaded;
    private OnMyLocationChangeListener onMyLocationChange;

    GoogleMap(Context context) {
        surface = new MapSurface(context, this);
    }

    View getView() {
        return surface;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        onCameraChange = l;
    }

    public void setOnMapClickListener(OnMapClickListener l) {
        onMapClick = l;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener l) {
        onMapLongClick = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        onMarkerClick = l;
    }

    /** markers of the stand-in cannot be dragged, so this listener is never called */
    public void setOnMarkerDragListener(OnMarkerDragListener l) {
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener l) {
        onInfoWindowClick = l;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback l) {
        onMapLoaded = l;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener l) {
        onMyLocationChange = l;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** no buildings or indoor plans are drawn */
    public void setBuildingsEnabled(boolean enabled) {
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
        mapType = type;
        surface.postInvalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public float getMinZoomLevel() {
        return 2;
    }

    /**
     * This is fixed at 21 here; the real maximum depends on the map type and the place shown.
     */
    public float getMaxZoomLevel() {
        return 21;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.apply(this));
    }

    /** the stand-in moves at once, then reports the end of the animation */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        setCamera(update.move.apply(this));
        if (callback != null) callback.onFinish();
    }

    /**
     * This does nothing because moves land at once, so onCancel is never called; the real map
     * stops a running animation and calls onCancel.
     */
    public void stopAnimation() {
    }

    public Projection getProjection() {
        return new Projection(camera, surface.getWidth(), surface.getHeight(), padding);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] { left, top, right, bottom };
        refresh();
    }

    /** while the layer is on, the source is active and its locations reach the my-location listener */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null) locationSource.deactivate();
        locationSource = source;
        updateLocationSource();
    }

    /**
     * With no source set, nothing happens and no my-location dot is drawn; the real map falls back
     * to its own location provider.
     */
    private void updateLocationSource() {
        if (locationSource == null) return;
        if (!myLocationEnabled) {
            locationSource.deactivate();
            return;
        }
        locationSource.activate(location -> main.post(() -> {
            if (onMyLocationChange != null) onMyLocationChange.onMyLocationChange(location);
        }));
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(this, options));
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return add(new GroundOverlay(this, options));
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        return add(new TileOverlay(this, options));
    }

    private <T extends Shape> T add(T shape) {
        shapes.add(shape);
        refresh();
        return shape;
    }

    /** stand-in hook: a shape changed or (removed) left the map */
    public void shapeChanged(Shape shape, boolean removed) {
        if (removed) shapes.remove(shape);
        refresh();
    }

    /** fetches the missing tiles in view and repaints */
    void refresh() {
        Projection p = getProjection();
        for (Shape s : shapes) {
            if (s instanceof TileOverlay) ((TileOverlay) s).loadTiles(p);
        }
        surface.postInvalidate();
    }

    private void setCamera(CameraPosition c) {
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), c.zoom));
        float tilt = Math.max(0, Math.min(90, c.tilt));
        camera = new CameraPosition(c.target, zoom, tilt, (c.bearing % 360 + 360) % 360);
        refresh();
        if (!cameraChangePosted) {
            cameraChangePosted = true;
            main.post(() -> {
                cameraChangePosted = false;
                if (onCameraChange != null) onCameraChange.onCameraChange(camera);
            });
        }
    }

    CameraPosition fit(LatLngBounds bounds, int pad) {
        int w = surface.getWidth() - padding[0] - padding[2] - 2 * pad;
        int h = surface.getHeight() - padding[1] - padding[3] - 2 * pad;
        if (w <= 0 || h <= 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double x1 = Projection.worldX(bounds.southwest.longitude), x2 = Projection.worldX(bounds.northeast.longitude);
        if (x2 < x1) x2 += 256;
        double y1 = Projection.worldY(bounds.northeast.latitude), y2 = Projection.worldY(bounds.southwest.latitude);
        double scale = Math.min(w / Math.max(x2 - x1, 1e-9), h / Math.max(y2 - y1, 1e-9));
        LatLng center = new LatLng(Projection.latitude((y1 + y2) / 2), Projection.longitude((x1 + x2) / 2));
        return new CameraPosition(center, (float) (Math.log(scale) / Math.log(2)), 0, 0);
    }

    private List<Shape> paintOrder() {
        List<Shape> list = new ArrayList<Shape>(shapes);
        Collections.sort(list, (a, b) -> a.layer() != b.layer() ? a.layer() - b.layer() : Float.compare(a.getZIndex(), b.getZIndex()));
        return list;
    }

    void draw(Canvas canvas) {
        // Every type but none gets the same plain colour; the real satellite, terrain and hybrid
        // types show imagery or relief.
        canvas.drawColor(mapType == MAP_TYPE_NONE ? 0xffe0e0e0 : 0xfff2efe9);
        Projection p = getProjection();
        for (Shape s : paintOrder()) {
            if (s.isVisible()) s.draw(canvas, p);
        }
    }

    /** top markers first: an info window, then a marker icon, else the map itself */
    void tap(Point point) {
        Projection p = getProjection();
        List<Shape> order = paintOrder();
        for (int hitKind = 2; hitKind >= 1; hitKind--) {
            for (int i = order.size() - 1; i >= 0; i--) {
                if (!(order.get(i) instanceof Marker) || !order.get(i).isVisible()) continue;
                Marker m = (Marker) order.get(i);
                if (m.hit(point, p) != hitKind) continue;
                if (hitKind == 2) {
                    if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(m);
                } else if (onMarkerClick == null || !onMarkerClick.onMarkerClick(m)) {
                    m.showInfoWindow();
                    // The real default animates to the marker; here the camera jumps there at
                    // once.
                    moveCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
                }
                return;
            }
        }
        for (Shape s : shapes) {
            if (s instanceof Marker && ((Marker) s).isInfoWindowShown()) ((Marker) s).hideInfoWindow();
        }
        if (onMapClick != null) onMapClick.onMapClick(p.fromScreenLocation(point));
    }

    void longPress(Point point) {
        if (onMapLongClick != null) onMapLongClick.onMapLongClick(getProjection().fromScreenLocation(point));
    }

    /** moves the map with the finger: the point under the centre goes by (-dx, -dy) pixels */
    void scrollBy(float dx, float dy) {
        if (!uiSettings.scrollGesturesEnabled) return;
        Projection p = getProjection();
        Point c = p.toScreenLocation(camera.target);
        moveCamera(CameraUpdateFactory.newLatLng(p.fromScreenLocation(new Point(Math.round(c.x + dx), Math.round(c.y + dy)))));
    }

    void loaded() {
        if (onMapLoaded != null) onMapLoaded.onMapLoaded();
    }
}
