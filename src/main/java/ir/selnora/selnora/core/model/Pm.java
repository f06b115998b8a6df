/*
 * Bundles an int id, an IMEI string, a long time, a user id and a key string, all supplied at
 * construction and replaceable later through setters, plus a device reference.
 */
package ir.selnora.selnora.core.model;

public class Pm {
    private int pmid;
    private String imei;
    private long time;
    private String userid;
    private String pmkey;
    private Device device;

    /**
     * The only constructor, so all five scalar values are required up front; device is not a
     * parameter and stays null until setDevice is called.
     */
    public Pm(int pmid,String imei, long time, String userid,String pmkey){
        this.pmid = pmid;
        this.imei = imei;
        this.time = time;
        this.userid = userid;
        this.pmkey = pmkey;
    }

    public Device getDevice() {
        return device;
    }

    public String getImei() {
        return imei;
    }

    public int getPmid() {
        return pmid;
    }

    public String getPmkey() {
        return pmkey;
    }

    public long getTime() {
        return time;
    }

    public String getUserid() {
        return userid;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setPmid(int pmid) {
        this.pmid = pmid;
    }

    public void setPmkey(String pmkey) {
        this.pmkey = pmkey;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
