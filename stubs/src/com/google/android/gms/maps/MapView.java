// Stand-in for Google Maps' MapView (the maps renderer can't be had here): no tiles; draws what is
// put on its GoogleMap as plain shapes around the camera, calls onMapReady and passes taps on as
// marker or map clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SparseArray<Bitmap> icons = new SparseArray<>();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These lifecycle calls do nothing, as the view needs none of them to draw; Google Maps'
     * MapView must get each of them forwarded.
     */
    public void onCreate(Bundle savedInstanceState) { }
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onDestroy() { }
    public void onLowMemory() { }
    public void onSaveInstanceState(Bundle outState) { }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    float density() {
        return getResources().getDisplayMetrics().density;
    }

    /** Web Mercator position of a point, as fractions of the world's width. */
    static double[] project(LatLng p) {
        double s = Math.sin(Math.toRadians(p.latitude));
        return new double[]{(p.longitude + 180) / 360, 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)};
    }

    private double worldPx() {
        return 256 * density() * Math.pow(2, map.zoom);
    }

    /** Screen position of a point for the current camera. */
    public float[] toScreen(LatLng p) {
        double[] c = project(map.target), q = project(p);
        return new float[]{(float) ((q[0] - c[0]) * worldPx() + getWidth() / 2.0), (float) ((q[1] - c[1]) * worldPx() + getHeight() / 2.0)};
    }

    /** The point under a screen position for the current camera. */
    public LatLng fromScreen(float x, float y) {
        double[] c = project(map.target);
        double fx = c[0] + (x - getWidth() / 2.0) / worldPx(), fy = c[1] + (y - getHeight() / 2.0) / worldPx();
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fy)))), fx * 360 - 180);
    }

    private int background() {
        if (map.mapType == GoogleMap.MAP_TYPE_HYBRID)
            return Color.rgb(60, 90, 60);
        if (map.style != null) {
            Matcher m = Pattern.compile("#[0-9a-fA-F]{6}").matcher(map.style.getJson());
            if (m.find())
                return Color.parseColor(m.group());
        }
        return Color.rgb(235, 235, 225);
    }

    /** Each marker drawable is decoded once, not on every draw. */
    private Bitmap icon(Marker marker) {
        if (marker.getIcon() == null)
            return null;
        int id = marker.getIcon().getResourceId();
        Bitmap bitmap = icons.get(id);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), id);
            icons.put(id, bitmap);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background());
        // Circles get only their fill; strokeColor and strokeWidth go undrawn, though Google Maps
        // outlines each circle.
        for (Circle c : map.circles) {
            float[] p = toScreen(c.getCenter());
            float r = (float) (c.getRadius() / (40075016.686 * Math.cos(Math.toRadians(c.getCenter().latitude))) * worldPx());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(c.getFillColor());
            canvas.drawCircle(p[0], p[1], r, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : map.polylines) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            for (int i = 1; i < line.getPoints().size(); i++) {
                float[] a = toScreen(line.getPoints().get(i - 1)), b = toScreen(line.getPoints().get(i));
                canvas.drawLine(a[0], a[1], b[0], b[1], paint);
            }
        }
        List<Marker> markers = new ArrayList<>(map.markers);
        markers.sort((a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Marker m : markers) {
            Bitmap bitmap = icon(m);
            float[] p = toScreen(m.getPosition());
            canvas.save();
            canvas.rotate(m.getRotation(), p[0], p[1]);
            // A marker without an icon draws nothing, where Google Maps shows its default pin.
            if (bitmap != null) {
                paint.setAlpha((int) (255 * m.getAlpha()));
                canvas.drawBitmap(bitmap, p[0] - m.getAnchorU() * bitmap.getWidth(), p[1] - m.getAnchorV() * bitmap.getHeight(), paint);
                paint.setAlpha(255);
            }
            canvas.restore();
            // Only getInfoContents is asked, on a white box; getInfoWindow and Google Maps'
            // default title-and-snippet window are never used.
            if (m.isInfoWindowShown() && map.infoWindowAdapter != null) {
                View info = map.infoWindowAdapter.getInfoContents(m);
                if (info != null) {
                    info.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
                    info.layout(0, 0, info.getMeasuredWidth(), info.getMeasuredHeight());
                    canvas.save();
                    canvas.translate(p[0] - info.getMeasuredWidth() / 2f, p[1] - info.getMeasuredHeight() - 40);
                    canvas.drawColor(Color.WHITE);
                    info.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps count: no drag or pinch moves the camera, unlike Google Maps' gestures.
        if (event.getAction() != MotionEvent.ACTION_UP)
            return true;
        float touch = 24 * density();
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker m = map.markers.get(i);
            float[] p = toScreen(m.getPosition());
            if (Math.abs(p[0] - event.getX()) <= touch && Math.abs(p[1] - event.getY()) <= touch) {
                // An unhandled marker click shows its info window but, unlike Google Maps, does
                // not move the camera to the marker.
                if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(m)) {
                    for (Marker other : map.markers)
                        if (other != m && other.isInfoWindowShown())
                            other.hideInfoWindow();
                    m.showInfoWindow();
                }
                return true;
            }
        }
        if (map.mapClickListener != null)
            map.mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
        return true;
    }
}
