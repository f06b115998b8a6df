/*
 * Persists a device's latest position through Sugar ORM, with fix time, coordinates, speed,
 * course, address, voltage, engine and door states, signal levels, alarm flags and a non-persisted
 * list of PmConfig entries. The overridden save looks up an existing row by IMEI and reuses its
 * id, so repeated saves for the same IMEI write over that row instead of adding another.
 * addPmconfig replaces an entry with the same key and removePmconfig drops one.
 */
package ir.selnora.selnora.core.model;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Unique;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Position extends SugarRecord {

    long positionid;
    /**
     * Marked unique for the table; save matches on this column to pick the row it overwrites.
     */
    @Unique
    String imei;
    long fixtime;
    boolean valid;
    double latitude;
    double longitude;
    int speed;
    private int distance;
    float course;
    String address;
    float voltage;
    int enginestatus;
    int doorstatus;
    int gsm;
    int gps;
    boolean overspeed;
    boolean geofence;
    boolean ismaster;
    String status;
    boolean protectionmode;
    /**
     * Not persisted. A position loaded from the database or built with the no-arg constructor
     * starts with an empty list.
     */
    @Ignore
    ArrayList<PmConfig> pmconfigs = new ArrayList<>();

    public Position() {

    }

    /**
     * Removes the first stored entry whose key equals pmc's key, then appends pmc, so an updated
     * config moves to the end. Example: [A(k1), B(k2)] plus C(k1) gives [B, C]. Every stored entry
     * needs a non-null key, since equals is called on it.
     */
    public void addPmconfig(PmConfig pmc) {
        ListIterator<PmConfig> iter = pmconfigs.listIterator();
        while (iter.hasNext()) {
            if (iter.next().getPmkey().equals(pmc.getPmkey())) {
                iter.remove();
                break;
            }
        }
        pmconfigs.add(pmc);
    }

    public String getAddress() {
        return address;
    }

    public float getCourse() {
        return course;
    }

    public int getDistance() {
        return distance;
    }

    public int getDoorstatus() {
        return doorstatus;
    }

    public int getEnginestatus() {
        return enginestatus;
    }

    public long getFixtime() {
        return fixtime;
    }

    public int getGps() {
        return gps;
    }

    public int getGsm() {
        return gsm;
    }

    public String getImei() {
        return imei;
    }

    public double getLat() {
        return latitude;
    }

    public double getLon() {
        return longitude;
    }

    /**
     * Returns the live list, not a copy, so callers that add to it directly bypass the per-key
     * replacement done by addPmconfig.
     */
    public ArrayList<PmConfig> getPmconfigs() {
        return pmconfigs;
    }

    public long getPositionid() {
        return positionid;
    }

    public int getSpeed() {
        return speed;
    }

    public float getVoltage() {
        return voltage;
    }

    public boolean isGeofence() {
        return geofence;
    }

    public boolean isOverspeed() {
        return overspeed;
    }

    public boolean isProtectionmode() {
        return protectionmode;
    }

    public boolean ismaster() {
        return ismaster;
    }

    /**
     * Drops only the first entry whose key equals pmkey; an unknown key leaves the list unchanged.
     */
    public void removePmconfig(String pmkey) {
        ListIterator<PmConfig> iter = pmconfigs.listIterator();
        while (iter.hasNext()) {
            if (iter.next().getPmkey().equals(pmkey)) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * If any row already has this IMEI, adopts the first one's id before the ORM save so the base
     * save writes over that row; with none found the current id is kept. Returns the id from
     * super.save.
     */
    @Override
    public long save() {
        List<Position> pos = Position.find(Position.class, "imei = ?", getImei());
        if (pos.size() > 0) {
            this.setId(pos.get(0).getId());
        }
        return super.save();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCourse(float course) {
        this.course = course;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setDoorstatus(int doorstatus) {
        this.doorstatus = doorstatus;
    }

    public void setEnginestatus(int enginestatus) {
        this.enginestatus = enginestatus;
    }

    /**
     * Writes the same field as setEnginestatus.
     */
    public void setEngineststus(int engineststus) {
        this.enginestatus = engineststus;
    }

    public void setFixtime(long fixtime) {
        this.fixtime = fixtime;
    }

    public void setGeofence(boolean geofence) {
        this.geofence = geofence;
    }

    public void setGps(int gps) {
        this.gps = gps;
    }

    public void setGsm(int gsm) {
        this.gsm = gsm;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setLat(double lat) {
        this.latitude = lat;
    }

    public void setLon(double lon) {
        this.longitude = lon;
    }

    public void setOverspeed(boolean overspeed) {
        this.overspeed = overspeed;
    }

    public void setPositionid(long positionid) {
        this.positionid = positionid;
    }

    public void setProtectionmode(boolean protectionmode) {
        this.protectionmode = protectionmode;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    /**
     * Takes fixtime as an int and widens it to the long field; ismaster, status and protectionmode
     * are not set here. The pmconfigs list is stored as given and shared with the caller, and it
     * must not be null for addPmconfig and removePmconfig to work.
     */
    public Position(long positionid, String imei, int fixtime, boolean valid, double latitude, double longitude, int speed, int distance, float course, String address, float voltage, int enginestatus, int doorstatus, int gsm, int gps, boolean overspeed, boolean geofence, ArrayList<PmConfig> pmconfigs) {
        this.positionid = positionid;
        this.imei = imei;
        this.fixtime = fixtime;
        this.valid = valid;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.setDistance(distance);
        this.course = course;
        this.address = address;
        this.voltage = voltage;
        this.enginestatus = enginestatus;
        this.doorstatus = doorstatus;
        this.gsm = gsm;
        this.gps = gps;
        this.overspeed = overspeed;
        this.geofence = geofence;
        this.pmconfigs = pmconfigs;
    }
}
