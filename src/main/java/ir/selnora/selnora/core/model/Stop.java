/*
 * Describes one stop by latitude, longitude, an int start time and an int stopped duration,
 * exposed only through getters with no setters or constructor arguments.
 */
package ir.selnora.selnora.core.model;

public class Stop
{
    private double latitude;
    private double longitude;
    private int starttime;
    private int stoppedduration;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getStarttime() {
        return starttime;
    }

    public int getStoppedduration() {
        return stoppedduration;
    }
}
