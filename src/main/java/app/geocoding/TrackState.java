package app.geocoding;

/**
 * Mutable accumulator whose fields start at zero or null until assigned.
 */
public final class TrackState {
    public long firstTime;
    public long lastTime;
    public LatLng2 position;
    public Float bearing;
    public double totalDistance;
    public double totalTime;
    public double maxSpeed;
    public GpsFix fix;

    public TrackState() {
    }
}
