/*
 * Mutable holder of tracking state: two timestamps, a heading and its origin, a variance, a
 * coordinate pair and the last GpsFix.
 */
package app.geocoding;

public final class TrackState {
    public long lastPreciseMs;
    public long lastFusedMs;
    public LatLng2 headingOrigin;
    public Float heading;
    public double variance;
    public double lat;
    public double lng;
    public GpsFix lastFix;

    public TrackState() {
    }
}
