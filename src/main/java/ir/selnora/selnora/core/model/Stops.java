/*
 * Holds a list of stops and a separate count; setStops does not update stopscount, so the two must
 * be set independently.
 */
package ir.selnora.selnora.core.model;

import java.util.List;

public class Stops
{
    private List<Stop> stops;
    private int stopscount;

    public List<Stop> getStops() {
        return stops;
    }

    public int getStopscount() {
        return stopscount;
    }

    public void setStops(List<Stop> stops) {
        this.stops = stops;
    }

    public void setStopscount(int stopscount) {
        this.stopscount = stopscount;
    }
}
