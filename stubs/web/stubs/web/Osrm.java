// Stands in for the OSRM routing server (router.project-osrm.org /route/v1/driving/...). Replacement
// used by tests and the start command only: every leg is a plain L (along the latitude first, one
// turn, then along the longitude) with depart, turn and arrive steps, 30 km/h throughout.
package stubs.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import stubs.web.WebStandIns.Reply;

final class Osrm {
    private static final double SPEED = 30 / 3.6;   // m/s

    private Osrm() {}

    static Reply route(String path, Map<String, String> p) {
        List<double[]> way = new ArrayList<>();   // {lat, lon}
        try {
            for (String c : path.substring(path.lastIndexOf('/') + 1).split(";")) {
                String[] ll = c.split(",");
                way.add(new double[]{Double.parseDouble(ll[1]), Double.parseDouble(ll[0])});
            }
        } catch (RuntimeException e) {
            way.clear();
        }
        if (way.size() < 2 || !path.startsWith("/route/v1/"))
            return Reply.json(400, "{\"code\":\"InvalidUrl\",\"message\":\"URL string malformed\"}");
        String geo = p.getOrDefault("geometries", "polyline");
        boolean steps = "true".equals(p.get("steps"));

        List<double[]> line = new ArrayList<>();
        List<String> legs = new ArrayList<>();
        double total = 0;
        for (int i = 0; i + 1 < way.size(); i++) {
            double[] a = way.get(i), b = way.get(i + 1), corner = {b[0], a[1]};
            List<double[]> one = dense(a, corner), two = dense(corner, b);
            double d1 = length(one), d2 = length(two);
            int b1 = b[0] >= a[0] ? 0 : 180, b2 = b[1] >= a[1] ? 90 : 270;
            List<String> st = new ArrayList<>();
            if (d1 >= 1) {
                st.add(step(one, "depart", null, a, 0, b1, name(one), d1, geo));
                if (d2 >= 1) st.add(step(two, "turn", (b2 - b1 + 360) % 360 == 90 ? "right" : "left", corner, b1, b2, name(two), d2, geo));
            } else {
                st.add(step(two, "depart", null, a, 0, b2, name(two), d2, geo));
            }
            int last = d2 >= 1 ? b2 : b1;
            st.add(step(List.of(b, b), "arrive", null, b, last, 0, name(d2 >= 1 ? two : one), 0, geo));
            double d = d1 + d2;
            legs.add("{\"steps\":[" + (steps ? String.join(",", st) : "") + "],\"summary\":" + WebStandIns.q(String.join(", ", List.of(name(one), name(two)).stream().filter(x -> !x.isEmpty()).distinct().toList()))
                    + ",\"weight\":" + f1(d / SPEED) + ",\"duration\":" + f1(d / SPEED) + ",\"distance\":" + f1(d) + "}");
            if (!line.isEmpty()) one.remove(0);
            two.remove(0);
            line.addAll(one);
            line.addAll(two);
            total += d;
        }
        StringBuilder w = new StringBuilder();
        for (double[] pt : way)
            w.append(w.length() == 0 ? "" : ",").append("{\"hint\":\"\",\"distance\":0,\"name\":").append(WebStandIns.q(name(List.of(pt, pt))))
                    .append(",\"location\":[").append(Geocoding.f6(pt[1])).append(',').append(Geocoding.f6(pt[0])).append("]}");
        return Reply.json(200, "{\"code\":\"Ok\",\"routes\":[{\"geometry\":" + geometry(line, geo) + ",\"legs\":["
                + String.join(",", legs) + "],\"weight_name\":\"routability\",\"weight\":" + f1(total / SPEED)
                + ",\"duration\":" + f1(total / SPEED) + ",\"distance\":" + f1(total) + "}],\"waypoints\":[" + w + "]}");
    }

    private static String step(List<double[]> pts, String type, String modifier, double[] at, int before, int after,
                               String name, double d, String geo) {
        String loc = "[" + Geocoding.f6(at[1]) + "," + Geocoding.f6(at[0]) + "]";
        return "{\"geometry\":" + geometry(pts, geo) + ",\"maneuver\":{\"bearing_after\":" + after + ",\"bearing_before\":" + before
                + ",\"location\":" + loc + ",\"type\":\"" + type + "\"" + (modifier == null ? "" : ",\"modifier\":\"" + modifier + "\"")
                + "},\"mode\":\"driving\",\"driving_side\":\"right\",\"name\":" + WebStandIns.q(name)
                + ",\"intersections\":[{\"location\":" + loc + ",\"bearings\":[" + after + "],\"entry\":[true],\"out\":0}]"
                + ",\"weight\":" + f1(d / SPEED) + ",\"duration\":" + f1(d / SPEED) + ",\"distance\":" + f1(d) + "}";
    }

    /** Straight line a-b with a point about every 100 m. */
    private static List<double[]> dense(double[] a, double[] b) {
        int n = Math.max(1, (int) Math.ceil(Geocoding.meters(a[0], a[1], b[0], b[1]) / 100));
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i <= n; i++)
            out.add(new double[]{a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
        return out;
    }

    private static double length(List<double[]> pts) {
        double d = 0;
        for (int i = 1; i < pts.size(); i++) d += Geocoding.meters(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return d;
    }

    /** Name of the street of the data nearest to the middle of pts, if within 80 m; else "". */
    private static String name(List<double[]> pts) {
        double[] m = {(pts.get(0)[0] + pts.get(pts.size() - 1)[0]) / 2, (pts.get(0)[1] + pts.get(pts.size() - 1)[1]) / 2};
        double kx = 111320 * Math.cos(Math.toRadians(m[0])), ky = 110540, best = 80;
        String name = "";
        for (Geocoding.Street s : Geocoding.STREETS)
            for (int i = 0; i + 1 < s.points().length; i++) {
                double ax = (s.points()[i][1] - m[1]) * kx, ay = (s.points()[i][0] - m[0]) * ky;
                double bx = (s.points()[i + 1][1] - m[1]) * kx, by = (s.points()[i + 1][0] - m[0]) * ky;
                double len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
                double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * (bx - ax) + ay * (by - ay)) / len));
                double d = Math.hypot(ax + t * (bx - ax), ay + t * (by - ay));
                if (d < best) { best = d; name = s.name(); }
            }
        return name;
    }

    private static String geometry(List<double[]> pts, String geo) {
        if (geo.equals("geojson")) {
            StringBuilder s = new StringBuilder("{\"type\":\"LineString\",\"coordinates\":[");
            for (int i = 0; i < pts.size(); i++)
                s.append(i == 0 ? "" : ",").append('[').append(Geocoding.f6(pts.get(i)[1])).append(',').append(Geocoding.f6(pts.get(i)[0])).append(']');
            return s.append("]}").toString();
        }
        double f = geo.equals("polyline6") ? 1e6 : 1e5;   // encoded polyline, lat before lon
        StringBuilder s = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (double[] pt : pts) {
            long lat = Math.round(pt[0] * f), lon = Math.round(pt[1] * f);
            for (long v : new long[]{lat - pLat, lon - pLon}) {
                long e = v < 0 ? ~(v << 1) : v << 1;
                while (e >= 0x20) { s.append((char) ((0x20 | (e & 0x1f)) + 63)); e >>= 5; }
                s.append((char) (e + 63));
            }
            pLat = lat;
            pLon = lon;
        }
        return WebStandIns.q(s.toString());
    }

    private static String f1(double d) { return String.format(Locale.ROOT, "%.1f", d); }
}
