package com.fenvanor.dashride.nav

/**
 * routeBearing defaults to null and distanceToRoute to 0.0 when a caller omits them.
 */
data class NavState(
    val next: Step?,
    val distanceToNext: Double,    // m hasta la siguiente maniobra (sobre la ruta)
    val remainingDistance: Double, // m total restantes
    val remainingTime: Double,     // s total restantes
    val snapped: LatLng,           // posición proyectada sobre la ruta (lo que se dibuja)
    val routeAhead: List<LatLng>,  // geometría restante: snapped -> destino
    val offRoute: Boolean,
    val arrived: Boolean,
    val routeBearing: Double? = null,
    val distanceToRoute: Double = 0.0,
)
