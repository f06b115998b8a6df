// Stand-in for Google Maps' GoogleMap (the maps renderer can't be had here): keeps what the code
// puts on the map and its camera; MapView draws them as plain shapes with no tiles.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); View getInfoContents(Marker marker); }

    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final MapView view;
    LatLng target = new LatLng(0, 0);
    float zoom = 2, minZoom = 2;
    int mapType = MAP_TYPE_NORMAL;
    MapStyleOptions style;
    boolean myLocationEnabled;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener mapClickListener;
    InfoWindowAdapter infoWindowAdapter;

    GoogleMap(MapView view) {
        this.view = view;
    }

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            markers.removeIf(Marker::isRemoved);
            polylines.removeIf(Polyline::isRemoved);
            circles.removeIf(Circle::isRemoved);
            view.invalidate();
        }
    };

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, redraw);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, redraw);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /**
     * Google Maps' GoogleMap has no such getters; these copy the lists so callers can't change
     * what is drawn.
     */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // Before layout this falls back to 500 pixels, where Google Maps throws
            // IllegalStateException when bounds without a size meet an unlaid map.
            int w = update.width > 0 ? update.width : view.getWidth() > 0 ? view.getWidth() : 500;
            int h = update.height > 0 ? update.height : view.getHeight() > 0 ? view.getHeight() : 500;
            double[] sw = MapView.project(update.bounds.southwest), ne = MapView.project(update.bounds.northeast);
            double dx = Math.max(Math.abs(ne[0] - sw[0]), 1e-9), dy = Math.max(Math.abs(ne[1] - sw[1]), 1e-9);
            double worldPx = Math.min(Math.max(w - 2 * update.padding, 1) / dx, Math.max(h - 2 * update.padding, 1) / dy);
            zoom = (float) Math.min(21, Math.log(worldPx / (256 * view.density())) / Math.log(2));
            target = update.bounds.getCenter();
        } else {
            target = update.target;
            if (update.zoom != null)
                zoom = update.zoom;
        }
        zoom = Math.max(zoom, minZoom);
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Jumps at once and calls onFinish before returning, with durationMs unused; Google Maps
     * animates and calls onFinish or onCancel later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    public LatLng getCameraTarget() { return target; }
    public float getCameraZoom() { return zoom; }
    public UiSettings getUiSettings() { return uiSettings; }
    /**
     * Only stores the flag, and MapView draws no location dot; Google Maps shows the device's
     * position and throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; view.invalidate(); }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
    public void setMinZoomPreference(float zoom) { minZoom = zoom; this.zoom = Math.max(this.zoom, zoom); }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public void setMapType(int type) { mapType = type; view.invalidate(); }
    public int getMapType() { return mapType; }
    /**
     * Always reports success, where Google Maps returns false for a style it cannot parse.
     */
    public boolean setMapStyle(MapStyleOptions style) { this.style = style; view.invalidate(); return true; }
    public MapStyleOptions getMapStyle() { return style; }
}
