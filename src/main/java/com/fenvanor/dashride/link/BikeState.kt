/*
 * Gathers connection, navigation, GPS, route-preview, vehicle and dash-mirroring data into one
 * immutable value.
 */
package com.fenvanor.dashride.link

import android.graphics.Bitmap
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.NavState
import com.fenvanor.dashride.nav.Place
import com.fenvanor.dashride.nav.Route
import com.fenvanor.dashride.protocol.VehicleData

/**
 * Every field has a default, so BikeState() is the starting state: "Desconectado" as the label,
 * all flags false and every nullable field null. Changes come as new instances, for example
 * through copy.
 */
data class BikeState(
    val connection: String = "Desconectado",
    val connected: Boolean = false,
    val wanted: Boolean = false,
    val mapOnDash: Boolean = false,
    val destination: Place? = null,
    val nav: NavState? = null,
    val message: String? = null,
    val dashFrame: Bitmap? = null,
    val hasGps: Boolean = false,
    val position: LatLng? = null,
    val heading: Float = 0f,
    val shownPosition: LatLng? = null,
    val preview: Route? = null,
    val previewPlace: Place? = null,
    val routing: Boolean = false,
    val vehicle: VehicleData? = null,
    val deviceInfo: Map<String, Int>? = null,
    // Modo espejo activo en el tablero.
    val mirroring: Boolean = false,
)
