/*
 * Enumerates route step kinds: straight, three sharpness levels of left and right turns, U-turn,
 * roundabout, arrive and depart.
 */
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

    private static final kotlin.enums.EnumEntries<Maneuver> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    Maneuver() {
    }
}
