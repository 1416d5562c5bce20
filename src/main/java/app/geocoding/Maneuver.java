package app.geocoding;

public enum Maneuver {
    STRAIGHT,
    SLIGHT_LEFT,
    LEFT,
    SHARP_LEFT,
    SLIGHT_RIGHT,
    RIGHT,
    SHARP_RIGHT,
    UTURN,
    ROUNDABOUT,
    ARRIVE,
    DEPART;

    /**
     * Built from values() in declaration order, so reordering constants changes ordinals.
     */
    private static final C1.a_2 entries = new C1.b_2(values());

    Maneuver() {
    }
}
