/*
 * Provides spherical-earth helpers for LatLng points: haversine distance and initial bearing, plus
 * flat approximations for projecting a point onto a segment, moving a point by meters, and linear
 * interpolation. Each function stands alone, and they share only the mean radius R in meters.
 */
package com.fenvanor.dashride.nav

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val R = 6_371_000.0

    fun distance(a: LatLng, b: LatLng): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).let { it * it }
        // h is the squared half-chord. The atan2 form gives the central angle in radians, and
        // multiplying by 2R yields meters.
        return 2 * R * atan2(sqrt(h), sqrt(1 - h))
    }

    fun bearing(a: LatLng, b: LatLng): Double {
        val la1 = Math.toRadians(a.lat); val la2 = Math.toRadians(b.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val y = sin(dLon) * cos(la2)
        val x = cos(la1) * sin(la2) - sin(la1) * cos(la2) * cos(dLon)
        // atan2 returns -180..180 degrees. Adding 360 and then taking mod 360 maps this to 0..360,
        // so -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Fracción 0..1 sobre el segmento a→b hacia donde cae el punto p. */
    fun projectFraction(p: LatLng, a: LatLng, b: LatLng): Double {
        // Longitude is scaled by cos of a's latitude so that x and y units are comparable in
        // length.
        val k = Math.cos(Math.toRadians(a.lat))
        val ax = a.lon * k; val ay = a.lat
        val bx = b.lon * k; val by = b.lat
        val px = p.lon * k; val py = p.lat
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // A zero-length segment returns 0 to avoid dividing by zero.
        if (len2 == 0.0) return 0.0
        return (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
    }

    fun offset(p: LatLng, meters: Double, bearingDeg: Double): LatLng {
        val br = Math.toRadians(bearingDeg)
        val dLat = meters * cos(br) / R
        // The east-west change is divided by cos(latitude) because meridians converge.
        val dLon = meters * sin(br) / (R * cos(Math.toRadians(p.lat)))
        return LatLng(p.lat + Math.toDegrees(dLat), p.lon + Math.toDegrees(dLon))
    }

    fun interpolate(a: LatLng, b: LatLng, f: Double): LatLng =
        LatLng(a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f)
}
