// Stand-in for Google Play services' LocationCallback (the phone's location service can't be had here).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
