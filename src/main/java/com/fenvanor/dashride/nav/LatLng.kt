package com.fenvanor.dashride.nav

/** A point on the map in degrees: latitude, longitude. */
data class LatLng(val lat: Double, val lon: Double)
