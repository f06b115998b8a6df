// Part of the tracking server stand-in (stubs/server): the stops and summary reports, computed
// from the positions of the asked range.
package ir.selnora.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Reports {

    /** Each run of positions at speed 0 is a stop, lasting until the next position. */
    static Map<String, Object> stops(List<Map<String, Object>> positions) {
        List<Map<String, Object>> stops = new ArrayList<>();
        Map<String, Object> stop = null;
        for (int i = 0; i < positions.size(); i++) {
            Map<String, Object> p = positions.get(i);
            long time = (long) p.get("fixtime");
            if ((int) p.get("speed") == 0 && stop == null) {
                stop = new LinkedHashMap<>();
                stop.put("latitude", p.get("latitude"));
                stop.put("longitude", p.get("longitude"));
                stop.put("starttime", time);
                stops.add(stop);
            }
            if (stop != null) {
                long end = i + 1 < positions.size() ? (long) positions.get(i + 1).get("fixtime") : time;
                stop.put("stoppedduration", end - (long) stop.get("starttime"));
                if ((int) p.get("speed") > 0) {
                    stop.put("stoppedduration", time - (long) stop.get("starttime"));
                    stop = null;
                }
            }
        }
        return Map.of("stops", stops, "stopscount", stops.size());
    }

    /** Distance in metres, speeds in km/h, durations in seconds and the fuel used in litres. */
    static Map<String, Object> summary(List<Map<String, Object>> positions) {
        if (positions.isEmpty())
            return Map.of("summarycount", 0, "summary", List.of());
        double distance = 0;
        long moving = 0, stopped = 0;
        int maxspeed = 0, speedSum = 0, movingCount = 0;
        for (int i = 0; i < positions.size(); i++) {
            Map<String, Object> p = positions.get(i);
            int speed = (int) p.get("speed");
            maxspeed = Math.max(maxspeed, speed);
            if (speed > 0) {
                speedSum += speed;
                movingCount++;
            }
            if (i + 1 < positions.size()) {
                Map<String, Object> n = positions.get(i + 1);
                distance += TrackingServer.distance((double) p.get("latitude"), (double) p.get("longitude"), (double) n.get("latitude"), (double) n.get("longitude"));
                long span = (long) n.get("fixtime") - (long) p.get("fixtime");
                if (speed > 0)
                    moving += span;
                else
                    stopped += span;
            }
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("distance", (int) distance);
        s.put("maxspeed", maxspeed);
        s.put("avgspeed", movingCount == 0 ? 0 : speedSum / movingCount);
        s.put("movingduration", moving);
        s.put("stoppedduration", stopped);
        s.put("fuelusage", Math.round(distance / 1000 * 0.8) / 10.0);
        return Map.of("summarycount", 1, "summary", List.of(s));
    }
}
