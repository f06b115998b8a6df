/*
 * Gson maps this class to and from the JSON text in Device's devicenotif column, matching keys by
 * field name. Its imei, maxspeed, minvoltage and thirteen switches are the sixteen values
 * API.setDeviceNotifs sends, so a new alert needs a field here, a getter and setter pair, and a
 * matching parameter there.
 */
package ir.selnora.selnora.core.model;

/**
 * The device's alert switches and limits; minvoltage is in millivolts, maxspeed in km/h. Stored
 * only as part of its Device.
 */
public class DeviceNotif {
    private String imei;
    /**
     * A missing maxspeed key parses as 0.
     */
    private int maxspeed;
    /**
     * A double even though it holds millivolts, so setDeviceNotifs sends it with a decimal point,
     * for example 11500.0.
     */
    private double minvoltage;
    /**
     * Each switch that is absent from the stored JSON reads as false.
     */
    private boolean alarmburglar;
    private boolean batterydisconnected;
    private boolean duepms;
    private boolean engineoff;
    private boolean engineon;
    private boolean geofenceenter;
    private boolean geofenceexit;
    private boolean idling;
    private boolean lowvoltage;
    private boolean overspeed;
    private boolean towing;
    private boolean unplug;
    private boolean greendriving;

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int getMaxspeed() {
        return maxspeed;
    }

    public void setMaxspeed(int maxspeed) {
        this.maxspeed = maxspeed;
    }

    public double getMinvoltage() {
        return minvoltage;
    }

    public void setMinvoltage(double minvoltage) {
        this.minvoltage = minvoltage;
    }

    public boolean isAlarmburglar() {
        return alarmburglar;
    }

    public void setAlarmburglar(boolean alarmburglar) {
        this.alarmburglar = alarmburglar;
    }

    public boolean isBatterydisconnected() {
        return batterydisconnected;
    }

    public void setBatterydisconnected(boolean batterydisconnected) {
        this.batterydisconnected = batterydisconnected;
    }

    public boolean isDuepms() {
        return duepms;
    }

    public void setDuepms(boolean duepms) {
        this.duepms = duepms;
    }

    public boolean isEngineoff() {
        return engineoff;
    }

    public void setEngineoff(boolean engineoff) {
        this.engineoff = engineoff;
    }

    public boolean isEngineon() {
        return engineon;
    }

    public void setEngineon(boolean engineon) {
        this.engineon = engineon;
    }

    public boolean isGeofenceenter() {
        return geofenceenter;
    }

    public void setGeofenceenter(boolean geofenceenter) {
        this.geofenceenter = geofenceenter;
    }

    public boolean isGeofenceexit() {
        return geofenceexit;
    }

    public void setGeofenceexit(boolean geofenceexit) {
        this.geofenceexit = geofenceexit;
    }

    public boolean isIdling() {
        return idling;
    }

    public void setIdling(boolean idling) {
        this.idling = idling;
    }

    public boolean isLowvoltage() {
        return lowvoltage;
    }

    public void setLowvoltage(boolean lowvoltage) {
        this.lowvoltage = lowvoltage;
    }

    public boolean isOverspeed() {
        return overspeed;
    }

    public void setOverspeed(boolean overspeed) {
        this.overspeed = overspeed;
    }

    public boolean isTowing() {
        return towing;
    }

    public void setTowing(boolean towing) {
        this.towing = towing;
    }

    public boolean isUnplug() {
        return unplug;
    }

    public void setUnplug(boolean unplug) {
        this.unplug = unplug;
    }

    public boolean isGreendriving() {
        return greendriving;
    }

    /**
     * greendriving is also the last form field of setDeviceNotifs.
     */
    public void setGreendriving(boolean greendriving) {
        this.greendriving = greendriving;
    }
}
