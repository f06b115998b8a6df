/*
 * Gson target for getAddress, holding the single address text.
 */
package ir.selnora.selnora.core.model;

public class Address {
    private String address;

    public String getAddress() {
        return address;
    }
}
