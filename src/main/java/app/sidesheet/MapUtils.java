/*
 * Static helpers used around the map. They decode numeric readings stored as byte arrays in a map
 * keyed by int, and show or hide and space out layers of a MapLibre Style according to
 * MapSettings. They also compute bearing and great-circle distance between LatLng2 points, test a
 * fixed latitude and longitude box, and produce Spanish turn text plus distance and duration
 * strings. getFloatValue builds on getLongValue, and distance returns metres, the unit
 * formatDistance takes. The shown methods keep no shared state and can be called in any order.
 */
package app.sidesheet;


import java.util.LinkedHashMap;
import java.util.Locale;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;

import app.geocoding.LatLng2;
import app.geocoding.Maneuver;

import app.map.grab.MapSettings;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Static helpers for map layers, dash readings, geometry and formatting. (R8 had merged library
 * code into this class: text-field icons, sockets, tracing and coroutine contexts; that part is left
 * out, its callers use the libraries themselves.)
 */
public abstract class MapUtils {
    public static volatile int sharedCount = 0;
    public static volatile float scale = 1.0f;

    // Reads the bytes as a little-endian unsigned number; a single byte of 254 or more means no value
    public static final Long getLongValue(LinkedHashMap map, int key) {
        // The key is boxed to Integer to match the map's keys, and the stored value must be a byte
        // array; a missing key yields null.
        byte[] bytes = (byte[]) map.get(Integer.valueOf(key));
        if (bytes != null) {
            // An empty array is handled like a missing one, so only non-empty arrays are decoded.
            if (bytes.length == 0) {
                bytes = null;
            }
            if (bytes != null) {
                long value = 0;
                // Walking from the last byte to the first makes the last byte the most
                // significant, so {0x34, 0x12} gives 0x1234 = 4660; past eight bytes the highest
                // ones are shifted out of the long.
                for (int index = bytes.length - 1; index >= 0; index--) {
                    value = (value << 8) | (bytes[index] & 255);
                }
                // The 254-or-more rule applies only to one-byte arrays, so the two bytes 0xFF 0x00
                // still decode to 255.
                if (bytes.length != 1 || value < 254) {
                    return Long.valueOf(value);
                }
                return null;
            }
        }
        return null;
    }

    public static final Float getFloatValue(LinkedHashMap map, int key) {
        Number longValue = getLongValue(map, key);
        if (longValue != null) {
            // Scales by one tenth: a single byte 253 reads as 25.3, and the two bytes 0xE8 0x03
            // (1000) read as 100.0; a null from getLongValue passes through.
            return Float.valueOf(longValue.longValue() / 10.0f);
        }
        return null;
    }

    // A missing position counts as inside the bounds
    public static final boolean isWithinBounds(LatLng2 latLng) {
        if (latLng != null) {
            double lat = latLng.lat;
            // Both ranges are inclusive, and a point outside either range returns false.
            if (lat >= -4.3d && lat <= 12.6d) {
                double lon = latLng.lon;
                if (lon >= -79.2d && lon <= -66.8d) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static void applyLayerVisibility(Style style, MapSettings mapSettings) {
        Intrinsics.checkNotNullParameter(style, "s");
        Intrinsics.checkNotNullParameter(mapSettings, "cfg");
        // Layers are matched by id prefix, case-sensitive, and ids starting with neither prefix
        // are left untouched.
        for (Layer layer : style.getLayers()) {
            String id = layer.getId();
            Intrinsics.checkNotNullExpressionValue(id, "getId(...)");
            boolean visible;
            if (StringsKt.startsWith(id, "building", false)) {
                visible = mapSettings.buildings3d;
            } else {
                if (!StringsKt.startsWith(id, "poi", false)) {
                    continue;
                }
                visible = mapSettings.pois;
            }
            // Writing either value each time means turning a setting back on restores layers
            // hidden earlier.
            layer.setProperties(PropertyFactory.visibility(visible ? "visible" : "none"));
        }
    }

    public static void applyStyleLayerDefaults(final Style style) {
        Intrinsics.checkNotNullParameter(style, "s");
        // Hides every layer named in MapSettings.labelLayerIds; ids this style lacks come back
        // null and are skipped.
        Iterator it = MapSettings.labelLayerIds.iterator();
        while (it.hasNext()) {
            Layer layer = style.getLayer((String) it.next());
            if (layer != null) {
                layer.setProperties(PropertyFactory.visibility("none"));
            }
        }
        // Sets symbol spacing to 700 pixels on these two road-name layers, again skipping any the
        // style lacks.
        Iterator it2 = CollectionsKt.listOf(new String[]{"highway-name-minor", "highway-name-major"}).iterator();
        while (it2.hasNext()) {
            Layer layer2 = style.getLayer((String) it2.next());
            if (layer2 != null) {
                layer2.setProperties(PropertyFactory.symbolSpacing(Float.valueOf(700.0f)));
            }
        }
    }

    // Initial bearing from one point to the other, in degrees from 0 to 360
    public static double bearing(LatLng2 from, LatLng2 to) {
        Intrinsics.checkNotNullParameter(from, "a");
        Intrinsics.checkNotNullParameter(to, "b");
        double radians = Math.toRadians(from.lat);
        double radians2 = Math.toRadians(to.lat);
        double radians3 = Math.toRadians(to.lon - from.lon);
        // sin is the east component of the forward azimuth; the second atan2 argument below is the
        // north component, both built from the latitudes and the longitude difference in radians.
        double sin = Math.cos(radians2) * Math.sin(radians3);
        // atan2 yields -180 to 180, and adding 360 then taking the remainder folds it into 0 to
        // 360: from (0,0) to (0,1) gives 90, to (0,-1) gives -90, then 270.
        return (Math.toDegrees(Math.atan2(sin, (Math.sin(radians2) * Math.cos(radians)) - (Math.cos(radians3) * (Math.cos(radians2) * Math.sin(radians))))) + 360) % 360;
    }

    public static String getManeuverInstruction(Maneuver maneuver) {
        Intrinsics.checkNotNullParameter(maneuver, "m");
        String maneuverInstruction;
        // Any constant not listed, straight ahead included, falls to the default text.
        switch (maneuver) {
            case LEFT:
                maneuverInstruction = "Gira a la izquierda";
                break;
            case RIGHT:
                maneuverInstruction = "Gira a la derecha";
                break;
            case SLIGHT_LEFT:
                maneuverInstruction = "Mantente a la izquierda";
                break;
            case SLIGHT_RIGHT:
                maneuverInstruction = "Mantente a la derecha";
                break;
            case SHARP_LEFT:
                maneuverInstruction = "Giro cerrado a la izquierda";
                break;
            case SHARP_RIGHT:
                maneuverInstruction = "Giro cerrado a la derecha";
                break;
            case UTURN:
                maneuverInstruction = "Da la vuelta";
                break;
            case ROUNDABOUT:
                maneuverInstruction = "Rotonda";
                break;
            case ARRIVE:
                maneuverInstruction = "Destino";
                break;
            default:
                maneuverInstruction = "Sigue recto";
                break;
        }
        return maneuverInstruction;
    }

    // Haversine distance in metres, using the earth's diameter
    public static double distance(LatLng2 from, LatLng2 to) {
        Intrinsics.checkNotNullParameter(from, "a");
        Intrinsics.checkNotNullParameter(to, "b");
        double radians = Math.toRadians(to.lat - from.lat);
        double radians2 = Math.toRadians(to.lon - from.lon);
        double sin = Math.sin(radians / 2);
        double cos = Math.cos(Math.toRadians(from.lat));
        double cos2 = Math.cos(Math.toRadians(to.lat));
        double sin2 = Math.sin(radians2 / 2);
        double haversine = (sin2 * sin2 * (cos2 * cos)) + (sin * sin);
        // Multiplying atan2(√a, √(1−a)) by the diameter equals the usual 2·atan2 times a 6371 km
        // radius; points one degree of latitude apart come out near 111195 m.
        return Math.atan2(Math.sqrt(haversine), Math.sqrt(1 - haversine)) * 12742000;
    }

    public static String formatDistance(double meters) {
        // Kotlin's roundToInt rounds halves up and throws on NaN, in every branch; 12345 m gives
        // 12 km.
        if (meters >= 10000.0d) {
            return (MathKt.roundToInt(meters / 1000)) + " km";
        }
        if (meters >= 1000.0d) {
            // Locale.US keeps a dot as decimal separator; 2500 m gives 2.5 km.
            return String.format(Locale.US, "%.1f km", Arrays.copyOf(new Object[]{Double.valueOf(meters / 1000)}, 1));
        }
        if (meters >= 100.0d) {
            // Rounds to the nearest ten metres: 347 m gives 35 × 10 = 350 m.
            return (MathKt.roundToInt(meters / 10) * 10) + " m";
        }
        // Negative input is clamped to 0 m.
        return Math.max(0, MathKt.roundToInt(meters)) + " m";
    }

    public static String formatDuration(double seconds) {
        // Rounds to whole minutes before splitting: 3690 s is 61.5 minutes, rounds to 62 and
        // prints 1 h 2 min, while 89 s gives 1 min.
        int totalMinutes = MathKt.roundToInt(seconds / 60);
        if (totalMinutes >= 60) {
            int hours = totalMinutes / 60;
            int minutes = totalMinutes % 60;
            return hours + " h " + minutes + " min";
        }
        return totalMinutes + " min";
    }

}
