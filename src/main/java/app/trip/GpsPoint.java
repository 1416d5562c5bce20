package app.trip;

/** One point of a ride's speed profile: position, speed in km/h and time in ms. */
public final class GpsPoint {
    public final double lat;
    public final double lon;
    public final float kmh;
    public final long time;

    public GpsPoint(double lat, double lon, float kmh, long time) {
        this.lat = lat;
        this.lon = lon;
        this.kmh = kmh;
        this.time = time;
    }
}
