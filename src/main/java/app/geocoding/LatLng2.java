/*
 * Immutable latitude/longitude pair with value equality. equals uses Double.compare, so NaN
 * coordinates equal each other and 0.0 differs from -0.0, matching what Double.hashCode produces.
 */
package app.geocoding;

public final class LatLng2 {
    public final double lat;
    public final double lon;

    public LatLng2(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LatLng2)) return false;
        LatLng2 other = (LatLng2) o;
        if (Double.compare(this.lat, other.lat) != 0) return false;
        return Double.compare(this.lon, other.lon) == 0;
    }

    public final int hashCode() {
        // Combines the two coordinate hashes with factor 31, so swapping lat and lon normally
        // changes the hash.
        return Double.hashCode(this.lat) * 31 + Double.hashCode(this.lon);
    }

    public final String toString() {
        return "LatLng(lat=" + this.lat + ", lon=" + this.lon + ")";
    }

}
