// Stands in for the Photon geocoder (photon.komoot.io), Nominatim (nominatim.openstreetmap.org) and
// the Overpass API (overpass-api.de) street-crossing query. Replacement used by tests and the start
// command only: it searches the small data files places.tsv and streets.tsv (simplified Bogotá grid).
package stubs.web;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.web.WebStandIns.Reply;

final class Geocoding {
    record Place(String name, String street, String number, String city, double lat, double lon, String kind) {}
    record Street(String name, double[][] points) {}   // points: {lat, lon}

    static final List<Place> PLACES = new ArrayList<>();
    static final List<Street> STREETS = new ArrayList<>();

    static {
        for (String[] f : rows("places.tsv"))
            PLACES.add(new Place(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5]), f[6]));
        for (String[] f : rows("streets.tsv")) {
            double[][] pts = new double[f.length - 1][];
            for (int i = 1; i < f.length; i++) pts[i - 1] = Arrays.stream(f[i].split(",")).mapToDouble(Double::parseDouble).toArray();
            STREETS.add(new Street(f[0], pts));
        }
    }

    private Geocoding() {}

    /** Tab-separated rows of a data file next to this class (class path, else found from the working directory up). */
    private static List<String[]> rows(String file) {
        List<String[]> out = new ArrayList<>();
        String text;
        try (InputStream in = Geocoding.class.getResourceAsStream(file)) {
            if (in != null) text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            else {
                Path dir = Path.of(System.getProperty("user.dir")).toAbsolutePath();
                while (dir != null && !Files.exists(dir.resolve("stubs/web/stubs/web/" + file))) dir = dir.getParent();
                if (dir == null) throw new IllegalStateException("stand-in data file not found: " + file);
                text = Files.readString(dir.resolve("stubs/web/stubs/web/" + file));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        for (String line : text.split("\n"))
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.strip().split("\t"));
        return out;
    }

    static Reply photon(Map<String, String> p) {
        List<Place> hits = search(p.getOrDefault("q", ""), p, 15);
        String bbox = p.get("bbox");
        if (bbox != null) {
            double[] b = Arrays.stream(bbox.split(",")).mapToDouble(Double::parseDouble).toArray();
            hits.removeIf(h -> h.lon < b[0] || h.lat < b[1] || h.lon > b[2] || h.lat > b[3]);
        }
        StringBuilder s = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < hits.size(); i++) {
            Place h = hits.get(i);
            boolean street = h.kind.startsWith("highway=");
            String[] kv = h.kind.split("=", 2);
            s.append(i == 0 ? "" : ",").append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[")
                    .append(f6(h.lon)).append(',').append(f6(h.lat)).append("]},\"properties\":{")
                    .append("\"osm_type\":\"").append(street ? 'W' : 'N').append("\",\"osm_id\":").append(id(h))
                    .append(",\"osm_key\":").append(q(kv[0])).append(",\"osm_value\":").append(q(kv[1]))
                    .append(",\"type\":").append(q(street ? "street" : "house"))
                    .append(",\"name\":").append(q(h.name));
            if (!h.street.isEmpty()) s.append(",\"street\":").append(q(h.street)).append(",\"housenumber\":").append(q(h.number));
            s.append(",\"city\":").append(q(h.city)).append(",\"state\":\"Bogotá\",\"country\":\"Colombia\",\"countrycode\":\"CO\"}}");
        }
        return Reply.json(200, s.append("]}").toString());
    }

    static Reply nominatim(Map<String, String> p) {
        List<Place> hits = search(p.getOrDefault("q", ""), p, 10);
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < hits.size(); i++) {
            Place h = hits.get(i);
            String[] kv = h.kind.split("=", 2);
            String display = String.join(", ", List.of(h.name, h.number, h.street, h.city, "Bogotá", "Colombia").stream()
                    .filter(x -> !x.isEmpty()).distinct().toList());
            // place_rank and importance are the same fixed numbers for every hit, and place_id
            // repeats osm_id, whereas Nominatim gives each object its own internal id and a
            // computed importance.
            s.append(i == 0 ? "" : ",").append("{\"place_id\":").append(id(h)).append(",\"osm_type\":\"")
                    .append(kv[0].equals("highway") ? "way" : "node").append("\",\"osm_id\":").append(id(h))
                    .append(",\"lat\":").append(q(f6(h.lat))).append(",\"lon\":").append(q(f6(h.lon)))
                    .append(",\"category\":").append(q(kv[0])).append(",\"type\":").append(q(kv[1]))
                    .append(",\"place_rank\":30,\"importance\":0.3,\"name\":").append(q(h.name))
                    .append(",\"display_name\":").append(q(display)).append(",\"address\":{");
            if (!h.street.isEmpty()) s.append("\"house_number\":").append(q(h.number)).append(",\"road\":").append(q(h.street)).append(',');
            else s.append("\"road\":").append(q(h.name)).append(',');
            s.append("\"city\":").append(q(h.city)).append(",\"state\":\"Bogotá\",\"country\":\"Colombia\",\"country_code\":\"co\"}}");
        }
        return Reply.json(200, s.append("]").toString());
    }

    /** Places and streets whose words contain every query word (the last one may be a prefix), nearest first. */
    private static List<Place> search(String query, Map<String, String> p, int defaultLimit) {
        List<String> words = List.of(fold(query).split(" "));
        List<Place> pool = new ArrayList<>(PLACES);
        for (Street st : STREETS) {
            double[] a = st.points[0], b = st.points[st.points.length - 1];   // a street is found at its middle
            pool.add(new Place(st.name, "", "", "Bogotá", (a[0] + b[0]) / 2, (a[1] + b[1]) / 2, "highway=residential"));
        }
        List<Place> hits = new ArrayList<>();
        for (Place h : pool) {
            List<String> have = List.of(fold(h.name + " " + h.street + " " + h.number + " " + h.city).split(" "));
            boolean all = !words.get(0).isEmpty();
            for (int i = 0; i < words.size() && all; i++) {
                String w = words.get(i);
                boolean last = i == words.size() - 1 && w.length() >= 3;
                // After folding, query words must equal whole place words, and only a last word of
                // three or more letters may be a prefix. So "carrera 1" does not find "Carrera
                // 15", while "carr" does. Photon matches partial and misspelt input more loosely.
                all = have.stream().anyMatch(x -> x.equals(w) || (last && x.startsWith(w)));
            }
            if (all) hits.add(h);
        }
        // With lat and lon given, hits are ordered strictly by distance, while Photon only uses
        // the position as a bias mixed with text relevance.
        if (p.containsKey("lat") && p.containsKey("lon")) {
            double la = Double.parseDouble(p.get("lat")), lo = Double.parseDouble(p.get("lon"));
            hits.sort(Comparator.comparingDouble(h -> meters(la, lo, h.lat, h.lon)));
        }
        int limit = Integer.parseInt(p.getOrDefault("limit", String.valueOf(defaultLimit)));
        return new ArrayList<>(hits.subList(0, Math.min(Math.max(limit, 0), hits.size())));
    }

    /** Overpass: nodes where a way matching the first name~"..." regex crosses one matching the second. */
    static Reply overpass(String data) {
        // Only the name~ regexes and the first around: radius are read, and the rest of the
        // Overpass QL is ignored. Crossings are computed as segment intersections rather than
        // found as nodes the two ways share, so their ids come from the coordinates, not from
        // OpenStreetMap.
        List<Pattern> names = new ArrayList<>();
        Matcher m = Pattern.compile("name~\"([^\"]*)\"").matcher(data == null ? "" : data);
        while (m.find()) names.add(Pattern.compile(m.group(1), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
        Matcher around = Pattern.compile("around:([0-9.]+),([-0-9.]+),([-0-9.]+)").matcher(data == null ? "" : data);
        double[] c = around.find() ? new double[]{Double.parseDouble(around.group(1)),
                Double.parseDouble(around.group(2)), Double.parseDouble(around.group(3))} : null;
        StringBuilder s = new StringBuilder("{\"version\":0.6,\"generator\":\"Overpass API stand-in\",\"elements\":[");
        List<String> seen = new ArrayList<>();
        if (names.size() >= 2) {
            for (Street a : STREETS) for (Street b : STREETS) {
                if (a == b || !names.get(0).matcher(a.name).find() || !names.get(1).matcher(b.name).find()) continue;
                for (int i = 0; i + 1 < a.points.length; i++) for (int j = 0; j + 1 < b.points.length; j++) {
                    double[] x = cross(a.points[i], a.points[i + 1], b.points[j], b.points[j + 1]);
                    if (x == null || (c != null && meters(c[1], c[2], x[0], x[1]) > c[0])) continue;
                    String node = "{\"type\":\"node\",\"id\":" + Math.abs((long) (x[0] * 1e6) * 31 + (long) (x[1] * 1e6))
                            + ",\"lat\":" + f6(x[0]) + ",\"lon\":" + f6(x[1]) + "}";
                    if (!seen.contains(node)) seen.add(node);
                }
            }
        }
        return Reply.json(200, s.append(String.join(",", seen)).append("]}").toString());
    }

    /** Crossing point of segments p1-p2 and p3-p4 ({lat, lon}), or null. */
    private static double[] cross(double[] p1, double[] p2, double[] p3, double[] p4) {
        double d = (p2[0] - p1[0]) * (p4[1] - p3[1]) - (p2[1] - p1[1]) * (p4[0] - p3[0]);
        if (Math.abs(d) < 1e-15) return null;
        double t = ((p3[0] - p1[0]) * (p4[1] - p3[1]) - (p3[1] - p1[1]) * (p4[0] - p3[0])) / d;
        double u = ((p3[0] - p1[0]) * (p2[1] - p1[1]) - (p3[1] - p1[1]) * (p2[0] - p1[0])) / d;
        if (t < 0 || t > 1 || u < 0 || u > 1) return null;
        return new double[]{p1[0] + t * (p2[0] - p1[0]), p1[1] + t * (p2[1] - p1[1])};
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371008.8, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    static String fold(String s) {
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").replaceAll("[^a-z0-9]+", " ").trim();
    }

    /**
     * Ids come from the name's hash plus 1000, not from OpenStreetMap, so the same name always
     * gives the same id.
     */
    private static long id(Place h) { return Math.abs((long) h.name.hashCode()) + 1000; }

    static String f6(double d) { return String.format(Locale.ROOT, "%.6f", d); }

    private static String q(String s) { return WebStandIns.q(s); }
}
