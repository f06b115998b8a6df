/*
 * Holds an API key, a list of devices and a name, plus a needagreement flag that the constructor
 * leaves false until setNeedagreement is called; each field has a getter and a setter.
 */
package ir.selnora.selnora.core.model;

import java.util.ArrayList;

public class Verify {
    private String apikey;
    private ArrayList<Device> devices;
    private String name;
    private boolean needagreement;

    /**
     * Stores the caller's devices list itself, so later changes to that list show through
     * getDevices.
     */
    public Verify(String apikey, ArrayList<Device> devices, String name) {
        this.apikey = apikey;
        this.devices = devices;
        this.name = name;
    }

    public String getApikey() {
        return apikey;
    }

    public ArrayList<Device> getDevices() {
        return devices;
    }

    public String getName() {
        return name;
    }

    public boolean getNeedagreement() {
        return needagreement;
    }

    public void setApikey(String apikey) {
        this.apikey = apikey;
    }

    public void setDevices(ArrayList<Device> devices) {
        this.devices = devices;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNeedagreement(boolean needagreement) {
        this.needagreement = needagreement;
    }
}
