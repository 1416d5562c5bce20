/*
 * Holds a route's polyline, its steps, and its total distance and duration.
 */
package com.fenvanor.dashride.nav

data class Route(val points: List<LatLng>, val steps: List<Step>, val distance: Double, val duration: Double)
