// Stand-in for Google Maps' Circle (the maps renderer can't be had here): a circle in metres the map
// view draws.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions o;
    private final Runnable onChange;
    private boolean removed;

    public Circle(CircleOptions options, Runnable onChange) {
        this.o = options;
        this.onChange = onChange;
    }

    public LatLng getCenter() { return o.center; }
    public void setCenter(LatLng center) { o.center = center; onChange.run(); }
    public double getRadius() { return o.radius; }
    public void setRadius(double radius) { o.radius = radius; onChange.run(); }
    public int getFillColor() { return o.fillColor; }
    public int getStrokeColor() { return o.strokeColor; }
    public float getStrokeWidth() { return o.strokeWidth; }
    public boolean isRemoved() { return removed; }
    public void remove() { removed = true; onChange.run(); }
}
