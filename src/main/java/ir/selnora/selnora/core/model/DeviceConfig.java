/*
 * Plain holder that Gson turns to and from the JSON text Device keeps in its deviceconfig column.
 * Its nine fields match the form fields of API.setDeviceConfig one for one, and Gson matches JSON
 * keys by field name, so renaming a field changes both the stored and the parsed keys.
 */
package ir.selnora.selnora.core.model;

/**
 * The vehicle's configuration. Stored only as part of its Device.
 */
public class DeviceConfig {
    /**
     * A key missing from the JSON leaves the matching field null, since Gson fills fields directly
     * and does not call these setters.
     */
    private String imei;
    private String name;
    private String brand;
    private String type;
    private String color;
    private String email;
    private String phonenumber;
    private String plateid;
    private String datasendmode;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getPlateid() {
        return plateid;
    }

    public void setPlateid(String plateid) {
        this.plateid = plateid;
    }

    public String getDatasendmode() {
        return datasendmode;
    }

    public void setDatasendmode(String datasendmode) {
        this.datasendmode = datasendmode;
    }
}
