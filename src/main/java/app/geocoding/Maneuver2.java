package app.geocoding;

/**
 * One step of a computed route: where its maneuver happens, the maneuver, the roundabout exit
 * number (0 when it is not a roundabout), the street name used as instruction (may be blank), and
 * the step's length in metres and time in seconds.
 */
public final class Maneuver2 {
    public final LatLng2 position;
    public final Maneuver maneuver;
    public final int lanes;
    public final String instruction;
    public final double distance;
    public final double duration;

    public Maneuver2(LatLng2 position, Maneuver maneuver, int lanes, String instruction, double distance,
            double duration) {
        this.position = position;
        this.maneuver = maneuver;
        this.lanes = lanes;
        this.instruction = instruction;
        this.distance = distance;
        this.duration = duration;
    }
}
