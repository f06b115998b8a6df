package ir.selnora.selnora.core.model;

import java.util.Map;

/**
 * A device event. time is in epoch seconds; attributes hold the type's details (value,
 * stoppedduration, movingduration, maxspeed, avgspeed, distance).
 */
public class Event {
    private long eventid;
    private long positionid;
    private long time;
    private String type;
    private double latitude;
    private double longitude;
    private Map<String, Object> attributes;

    /**
     * The attribute as text, or null when the event has no such attribute.
     */
    public String getAttribute(String key) {
        if (attributes == null || attributes.get(key) == null)
            return null;
        return attributes.get(key).toString();
    }

    public long getEventid() {
        return eventid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getTime() {
        return time;
    }

    public String getType() {
        return type;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setEventid(long eventid) {
        this.eventid = eventid;
    }

    public void setPositionid(long positionid) {
        this.positionid = positionid;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(String type) {
        this.type = type;
    }
}
