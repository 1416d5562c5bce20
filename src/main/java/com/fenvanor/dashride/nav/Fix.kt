/*
 * Holds one position reading with accuracy, speed, optional bearing and timestamp.
 */
package com.fenvanor.dashride.nav

data class Fix(val pos: LatLng, val accuracy: Float, val speed: Float, val bearing: Float?, val time: Long)
