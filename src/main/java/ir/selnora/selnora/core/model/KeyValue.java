package ir.selnora.selnora.core.model;

/**
 * One chart point: key is the time in epoch seconds and value the measured number, both as text.
 */
public class KeyValue {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
