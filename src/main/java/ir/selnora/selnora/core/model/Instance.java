/*
 * Holds one instance's descriptive data as plain strings: an id, English and Farsi-style name
 * fields, a help address, an SMS number, a socket address and a contact string. Each is read and
 * written through its own getter and setter with no checks, so any field stays null until set.
 */
package ir.selnora.selnora.core.model;

public class Instance {

    private String contactus;
    /**
     * Static strings shared by every Instance rather than per-object fields; nothing in this class
     * reads them, so their meaning lies with the callers that compare against them.
     */
    public static String TYPE_TELEPHONE = "telephone";
    public static String TYPE_TELEGRAM  = "telegram";
    public static String TYPE_EMAIL     = "email";
    public static String TYPE_WEBSITE   = "website";

    /**
     * These six fields are package-private, unlike contactus, so other classes in this package can
     * read or assign them directly without going through the accessors.
     */
    String instanceid;
    String enname;
    String faname;
    String help_address;
    String sms_number;
    String socket_address;

    public String getContactus() {
        return contactus;
    }
    public String getEnname() {
        return enname;
    }
    public String getFaname() {
        return faname;
    }

    public String getHelp_address() {
        return help_address;
    }

    public String getInstanceid() {
        return instanceid;
    }

    public String getSms_number() {
        return sms_number;
    }

    public String getSocket_address() {
        return socket_address;
    }

    public void setContactus(String contactus) {
        this.contactus = contactus;
    }

    public void setEnname(String enname) {
        this.enname = enname;
    }

    public void setFaname(String faname) {
        this.faname = faname;
    }

    public void setHelp_address(String help_address) {
        this.help_address = help_address;
    }

    public void setInstanceid(String instanceid) {
        this.instanceid = instanceid;
    }

    public void setSms_number(String sms_number) {
        this.sms_number = sms_number;
    }

    public void setSocket_address(String socket_address) {
        this.socket_address = socket_address;
    }
}
