/*
 * Holds one route step: where it happens, its maneuver, roundabout exit, name, distance and
 * duration.
 */
package com.fenvanor.dashride.nav

data class Step(
    val location: LatLng,
    val maneuver: Maneuver,
    val roundaboutExit: Int,
    val name: String,
    val distance: Double,
    val duration: Double
)
