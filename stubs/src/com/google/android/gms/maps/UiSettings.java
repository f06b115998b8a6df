// Stand-in for Google Maps' UiSettings (the maps renderer can't be had here): the switches the map keeps.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean mapToolbarEnabled = true, tiltGesturesEnabled = true, rotateGesturesEnabled = true, myLocationButtonEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
}
