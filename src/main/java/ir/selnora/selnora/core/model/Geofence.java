/*
 * Plain data holder for one geofence, read and written only through its getters and setters.
 * Nothing here checks a value, so any name, coordinates or radius given are kept as they are.
 */
package ir.selnora.selnora.core.model;

/**
 * A circular geofence; radius in metres. Stored only as part of its Device.
 */
public class Geofence {
    private int geofenceid;
    private String imei;
    private String name;
    private double latitude;
    private double longitude;
    /**
     * An int number of whole metres; setRadius accepts any value, zero or negative included,
     * without checking it.
     */
    private int radius;

    public int getGeofenceid() {
        return geofenceid;
    }

    public String getImei() {
        return imei;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getRadius() {
        return radius;
    }

    public void setGeofenceid(int geofenceid) {
        this.geofenceid = geofenceid;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
