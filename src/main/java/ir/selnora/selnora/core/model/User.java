package ir.selnora.selnora.core.model;

/**
 * A user of a device. userid carries the instance prefix; Utility.removeInstance gives the phone.
 */
public class User {
    private String userid;
    private String name;
    private boolean ismaster;

    public String getName() {
        return name;
    }

    public String getUserid() {
        return userid;
    }

    public boolean ismaster() {
        return ismaster;
    }
}
