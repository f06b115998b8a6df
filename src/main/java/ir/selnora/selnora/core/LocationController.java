/*
 * Wraps the system LocationManager as a lazily created singleton that forwards location fixes to
 * one LocationInterface at a time. requestLocation registers for updates from the best enabled
 * provider only while no listener is held. stopUsingGPS unregisters and clears the listener, so a
 * later request can register again. Fixes are delivered on the looper of the thread that called
 * requestLocation.
 */
package ir.selnora.selnora.core;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationController implements LocationListener {
    private static LocationController instance;
    /**
     * An update is delivered at most every 5000 ms, and only after at least 10 m of movement.
     */
    private static final long MIN_TIME_UPDATES = 5000L;
    private static final long MIN_DISTANCE_UPDATES = 10L;
    private LocationManager locationManager;
    private LocationInterface locationInterface;


    public LocationController(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the context from the first call is used; contexts passed later are ignored.
     */
    public static LocationController getInstance(Context context) {
        if (instance == null)
            instance = new LocationController(context);
        return instance;
    }

    public boolean hasLocationInterface() {
        return locationInterface != null;
    }


    @Override
    public void onLocationChanged(Location location) {
        // A fix that arrives when no listener is held is dropped.
        if (locationInterface != null)
            locationInterface.onUpdate(location);
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    /**
     * A call while a listener is already held does nothing, so the new interface gets no fixes
     * until stopUsingGPS has run.
     */
    public void requestLocation(LocationInterface locationInterface) {
        if (this.locationInterface == null) {
            this.locationInterface = locationInterface;
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            String provider = locationManager.getBestProvider(criteria, true);
            try {
                locationManager.requestLocationUpdates(provider, MIN_TIME_UPDATES, MIN_DISTANCE_UPDATES, this, Looper.myLooper());

            } catch (SecurityException | IllegalArgumentException e) {
                // No permission, or no provider enabled: nothing was registered, so a later
                // request tries again.
                e.printStackTrace();
                this.locationInterface = null;
            }
        }
    }

    public void stopUsingGPS() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
                // The listener is cleared only if removeUpdates succeeded. After a
                // SecurityException the old one stays, and requestLocation keeps ignoring new
                // requests.
                locationInterface = null;
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    public interface LocationInterface {
        void onUpdate(Location location);
    }
}
