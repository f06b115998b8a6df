// Stand-in for Google Maps' Marker (the maps renderer can't be had here): a point the map view draws.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions o;
    private final Runnable onChange;
    private Object tag;
    private boolean infoWindowShown, removed;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.o = options;
        this.onChange = onChange;
    }

    public LatLng getPosition() { return o.position; }
    public void setPosition(LatLng position) { o.position = position; onChange.run(); }
    public BitmapDescriptor getIcon() { return o.icon; }
    public void setIcon(BitmapDescriptor icon) { o.icon = icon; onChange.run(); }
    public float getRotation() { return o.rotation; }
    public void setRotation(float rotation) { o.rotation = rotation; onChange.run(); }
    public float getAlpha() { return o.alpha; }
    public void setAlpha(float alpha) { o.alpha = alpha; onChange.run(); }
    public float getZIndex() { return o.zIndex; }
    public float getAnchorU() { return o.anchorU; }
    public float getAnchorV() { return o.anchorV; }
    public String getTitle() { return o.title; }
    public String getSnippet() { return o.snippet; }
    public void setSnippet(String snippet) { o.snippet = snippet; onChange.run(); }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }
    public boolean isInfoWindowShown() { return infoWindowShown && !removed; }
    /**
     * Other markers keep their windows open, whereas Google Maps shows one info window at a time;
     * only MapView's tap handling closes the rest.
     */
    public void showInfoWindow() { infoWindowShown = true; onChange.run(); }
    public void hideInfoWindow() { infoWindowShown = false; onChange.run(); }
    public boolean isRemoved() { return removed; }
    public void remove() { removed = true; onChange.run(); }
}
