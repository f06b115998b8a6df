// Stand-in for Google Maps' Polyline (the maps renderer can't be had here): a line the map view draws.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final PolylineOptions o;
    private final Runnable onChange;
    private boolean removed;

    public Polyline(PolylineOptions options, Runnable onChange) {
        this.o = options;
        this.onChange = onChange;
    }

    public List<LatLng> getPoints() { return o.points; }
    public int getColor() { return o.color; }
    public float getWidth() { return o.width; }
    public boolean isRemoved() { return removed; }
    public void remove() { removed = true; onChange.run(); }
}
