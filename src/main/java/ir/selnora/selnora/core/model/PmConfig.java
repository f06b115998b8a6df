/*
 * Records an odometer threshold and a time threshold, a start time, and remaining time and
 * odometer amounts under a key string, plus an optional device. Only the two remaining amounts and
 * the device can change after construction; the thresholds, start time and key stay as given.
 */
package ir.selnora.selnora.core.model;

public class PmConfig {
    private int odometerthreshold;
    private int timethreshold;
    private long starttime;
    private String pmkey;
    private int remtime;
    private long remodometer;
    private Device device;

    /**
     * Both remaining values come before pmkey in the parameter list; the key passed here is what
     * Position.addPmconfig and removePmconfig match on.
     */
    public PmConfig(int odometerthreshold, int timethreshold, long starttime, int remtime, long remodometer, String pmkey) {
        this.odometerthreshold = odometerthreshold;
        this.timethreshold = timethreshold;
        this.starttime = starttime;
        this.remtime = remtime;
        this.remodometer = remodometer;
        this.pmkey = pmkey;
    }

    public Device getDevice() {
        return device;
    }

    public int getOdometerthreshold() {
        return odometerthreshold;
    }

    public String getPmkey() {
        return pmkey;
    }

    public long getRemodometer() {
        return remodometer;
    }

    public int getRemtime() {
        return remtime;
    }

    public int getTimethreshold() {
        return timethreshold;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setRemodometer(long remodometer) {
        this.remodometer = remodometer;
    }

    public void setRemtime(int remtime) {
        this.remtime = remtime;
    }
}
