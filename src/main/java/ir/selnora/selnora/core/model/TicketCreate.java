/*
 * Holds one ticketid; there is no setter that could change it.
 */
package ir.selnora.selnora.core.model;

public class TicketCreate {
    private int ticketid;

    public int getTicketid() {
        return ticketid;
    }
}
