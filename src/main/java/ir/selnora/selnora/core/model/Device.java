package ir.selnora.selnora.core.model;

import com.google.gson.Gson;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.List;

/**
 * SugarRecord entity and Gson model of a tracker device. save() keeps one row per imei, like
 * Position. The configuration, alerts and geofence are stored with the device as JSON text. The
 * *WithWebSocket setters are the live updates: they also tell the single update listener.
 */
public class Device extends SugarRecord {

    private static final Gson gson = new Gson();

    String imei;
    String name;
    String serial;
    String model;
    String phonenumber;
    /**
     * Epoch seconds; 0 means the device has no plan.
     */
    int planexpirationtime;
    String needguarantee;
    String ismaster;
    Position position;
    String deviceconfig;
    String devicenotif;
    String geofence;

    @Ignore
    private transient OnDeviceUpdate deviceUpdateListener;

    public Device() {

    }

    public DeviceConfig getDeviceConfig() {
        return deviceconfig == null ? null : gson.fromJson(deviceconfig, DeviceConfig.class);
    }

    public DeviceNotif getDeviceNotif() {
        return devicenotif == null ? null : gson.fromJson(devicenotif, DeviceNotif.class);
    }

    public Geofence getGeofence() {
        return geofence == null ? null : gson.fromJson(geofence, Geofence.class);
    }

    public String getImei() {
        return imei;
    }

    public String getIsmaster() {
        return ismaster;
    }

    public String getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    public String getNeedguarantee() {
        return needguarantee;
    }

    public int getPlanexpirationtime() {
        return planexpirationtime;
    }

    public Position getPosition() {
        return position;
    }

    public String getSerial() {
        return serial;
    }

    /**
     * Copying the stored row's id makes super.save() update that row instead of inserting a second
     * one for the same imei.
     */
    @Override
    public long save() {
        List<Device> devices = Device.find(Device.class, "imei = ?", getImei());
        if (devices.size() > 0) {
            this.setId(devices.get(0).getId());
        }
        return super.save();
    }

    public void setDeviceConfig(DeviceConfig deviceConfig) {
        this.deviceconfig = deviceConfig == null ? null : gson.toJson(deviceConfig);
    }

    public void setDeviceNotif(DeviceNotif deviceNotif) {
        this.devicenotif = deviceNotif == null ? null : gson.toJson(deviceNotif);
    }

    /**
     * One listener at a time; the last caller wins.
     */
    public void setDeviceUpdateListener(OnDeviceUpdate deviceUpdateListener) {
        this.deviceUpdateListener = deviceUpdateListener;
    }

    /**
     * Drops the listener only while it is still the given one, so a screen that has gone takes off
     * its own listener and not the one of the screen that followed it.
     */
    public void removeDeviceUpdateListener(OnDeviceUpdate deviceUpdateListener) {
        if (this.deviceUpdateListener == deviceUpdateListener)
            this.deviceUpdateListener = null;
    }

    public void setGeofence(Geofence geofence) {
        this.geofence = geofence == null ? null : gson.toJson(geofence);
    }

    public void setIsmaster(String ismaster) {
        this.ismaster = ismaster;
    }

    public void setNameWithWebSocket(String name) {
        this.name = name;
        if (deviceUpdateListener != null)
            deviceUpdateListener.onDeviceNameUpdate(name);
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setPositionWithWebSocket(Position position) {
        this.position = position;
        if (deviceUpdateListener != null)
            deviceUpdateListener.onPositionUpdate(position);
    }

    public void setPowerStateWithWebSocket(boolean powerOff) {
        if (deviceUpdateListener != null)
            deviceUpdateListener.onPowerStateUpdate(powerOff);
    }

    public void setProtectionModeWithWebSocket(boolean protectionMode) {
        if (position != null)
            position.setProtectionmode(protectionMode);
        if (deviceUpdateListener != null)
            deviceUpdateListener.onProtectionModeUpdate(protectionMode);
    }

    public interface OnDeviceUpdate {
        void onDeviceNameUpdate(String name);

        void onPositionUpdate(Position position);

        void onPowerStateUpdate(Boolean state);

        void onProtectionModeUpdate(Boolean state);
    }
}
