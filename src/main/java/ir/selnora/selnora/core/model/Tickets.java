/*
 * Wraps the tickets list; it is null until something fills the field.
 */
package ir.selnora.selnora.core.model;

import java.util.List;

public class Tickets {
    private List<Ticket> tickets;

    public List<Ticket> getTickets() {
        return tickets;
    }
}
