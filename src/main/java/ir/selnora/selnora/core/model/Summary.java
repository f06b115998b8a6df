/*
 * Holds average and maximum speed, distance, fuel usage as a double, and moving and stopped
 * durations as ints; the class offers only getters, so none of these can be set through its own
 * methods.
 */
package ir.selnora.selnora.core.model;

public class Summary
{
    private int avgspeed;
    private int distance;
    private double fuelusage;
    private int maxspeed;
    private int movingduration;
    private int stoppedduration;

    public int getAvgspeed() {
        return avgspeed;
    }

    public int getDistance() {
        return distance;
    }

    public double getFuelusage() {
        return fuelusage;
    }

    public int getMaxspeed() {
        return maxspeed;
    }

    public int getMovingduration() {
        return movingduration;
    }

    public int getStoppedduration() {
        return stoppedduration;
    }
}
