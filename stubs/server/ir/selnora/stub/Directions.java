// Part of the tracking server stand-in (stubs/server): the directions service that
// google-maps-services asks. Driving follows a grid (north-south, then east-west); walking goes
// straight.
package ir.selnora.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class Directions {

    static Map<String, Object> route(String origin, String destination, String mode) {
        // An origin or destination that is not "lat,lng", such as a place name, makes parse throw,
        // and dispatch then answers HTTP 400. The Google Directions service geocodes such
        // addresses instead.
        double[] a = parse(origin), b = parse(destination);
        List<double[]> points = new ArrayList<>();
        points.add(a);
        if (!"walking".equals(mode))
            points.add(new double[]{b[0], a[1]});
        points.add(b);
        double metres = 0;
        for (int i = 1; i < points.size(); i++)
            metres += TrackingServer.distance(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]);
        long seconds = Math.round(metres / ("walking".equals(mode) ? 1.4 : 10));
        // The leg has empty start and end addresses and no steps, unlike the Google Directions
        // service, whose legs carry both.
        Map<String, Object> leg = Map.of(
                "distance", Map.of("value", Math.round(metres), "text", String.format(java.util.Locale.US, "%.1f km", metres / 1000)),
                "duration", Map.of("value", seconds, "text", (seconds / 60) + " mins"),
                "start_location", latLng(a), "end_location", latLng(b),
                "start_address", "", "end_address", "", "steps", List.of());
        Map<String, Object> route = Map.of(
                "summary", "", "legs", List.of(leg), "warnings", List.of(), "waypoint_order", List.of(),
                "overview_polyline", Map.of("points", encode(points)),
                "bounds", Map.of("northeast", latLng(new double[]{Math.max(a[0], b[0]), Math.max(a[1], b[1])}),
                        "southwest", latLng(new double[]{Math.min(a[0], b[0]), Math.min(a[1], b[1])})));
        return Map.of("status", "OK", "geocoded_waypoints", List.of(), "routes", List.of(route));
    }

    private static double[] parse(String latLng) {
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static Map<String, Object> latLng(double[] p) {
        return Map.of("lat", p[0], "lng", p[1]);
    }

    /** The encoded polyline format: each coordinate's change in 1e-5 degrees, in 5-bit groups. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    out.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                out.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }
}
