// Stand-in for Google Maps' BitmapDescriptorFactory (the maps renderer can't be had here).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
