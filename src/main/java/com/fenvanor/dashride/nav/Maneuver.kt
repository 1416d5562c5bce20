/*
 * Enumerates eleven maneuver kinds: straight, three turn grades per side, U-turn, roundabout,
 * arrival and departure.
 */
package com.fenvanor.dashride.nav

enum class Maneuver {
    STRAIGHT, SLIGHT_LEFT, LEFT, SHARP_LEFT, SLIGHT_RIGHT, RIGHT, SHARP_RIGHT, UTURN, ROUNDABOUT, ARRIVE, DEPART
}
