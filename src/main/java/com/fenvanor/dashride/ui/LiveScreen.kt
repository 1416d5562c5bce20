/*
 * Fills the live-bike screen from one BikeState snapshot on each render call. The constructor sets
 * the owner label once from the activation's customer name. render first decides whether data is
 * live, then sets the status dot, status text, image dimming and a summary line. When a vehicle
 * reading exists, it also fills RPM, speed, voltage, fuel, odometer, trips and dashboard states.
 * lastRpm is the only state kept between calls.
 */
package com.fenvanor.dashride.ui

import androidx.core.content.ContextCompat
import com.fenvanor.dashride.R
import com.fenvanor.dashride.core.Activation
import com.fenvanor.dashride.databinding.ScreenLiveBinding
import com.fenvanor.dashride.link.BikeState
import java.util.Locale

/** Moto en vivo. Muestra lo que la moto entregue; no afirma lo que no hay. */
class LiveScreen(private val activity: MainActivity, private val b: ScreenLiveBinding) {

    /**
     * Last RPM sent to the gauge; it is null until the first reading, so the first render always
     * sets the gauge.
     */
    private var lastRpm: Int? = null

    init {
        // A missing or blank name leaves the label as it is in the layout.
        Activation.customerName(activity)?.takeIf { it.isNotBlank() }?.let {
            b.ownerLabel.text = "MOTO DE ${it.uppercase()}"
        }
    }

    fun render(s: BikeState) {
        val v = s.vehicle
        // Live needs all three: a reading, its timestamp less than 5,000 ms old, and a connection.
        // A reading 6 s old while connected shows "Esperando…".
        val live = v != null && System.currentTimeMillis() - v.timestamp < 5_000 && s.connected
        b.liveDot.backgroundTintList = ContextCompat.getColorStateList(activity,
            if (live) R.color.success else R.color.muted)
        // Order matters: disconnection is checked first, so a reading that arrives while
        // disconnected still shows "Sin conexión".
        b.liveStatus.text = when {
            !s.connected -> "Sin conexión"
            v == null -> "Leyendo…"
            live -> "En vivo"
            else -> "Esperando…"
        }
        b.bikeImage.alpha = if (live) 1f else 0.55f

        // The bike's distance unit, for the summary and the odometer fields below.
        val unit = if (v?.metric == false) "mi" else "km"
        // resumen breve del estado
        b.bikeSummary.text = when {
            // Missing odometer or voltage is dropped from the summary, and a null RPM counts as
            // engine off, e.g. "1,234.5 km  ·  motor encendido  ·  12.8 V".
            v == null -> if (s.connected) "Conectada · leyendo datos del tablero" else "Conéctala en la pestaña Moto"
            else -> listOfNotNull(
                v.odometerKm?.let { renderKm(unit, it) },
                if ((v.rpm ?: 0) > 0) "motor encendido" else "motor apagado",
                v.voltage?.let { "%.1f V".format(Locale.US, it) }
            ).joinToString("  ·  ")
        }

        // With no reading, the detail fields keep whatever text they last showed.
        if (v == null) return
        val rpm = v.rpm ?: 0
        // The gauge is only updated when RPM changes, so repeated identical readings cause no
        // gauge update.
        if (rpm != lastRpm) { lastRpm = rpm; b.rpmGauge.setValue(rpm.toFloat()) }
        b.rpmValue.text = "%,d".format(Locale.getDefault(), rpm)
        b.speedValue.text = v.speedKmh?.toString() ?: "—"
        b.speedUnit.text = if (v.metric == false) "mph" else "km/h"
        b.voltValue.text = v.voltage?.let { "%.1f".format(Locale.US, it) } ?: "—"

        // estado de la batería
        val v12 = v.voltage; val running = rpm > 0
        // Voltage is judged only while the engine runs: 13.0 V or more is charging, 12.2 up to
        // 13.0 is normal, lower is low, so 12.5 V running shows "Normal".
        b.voltState.text = when {
            v12 == null -> "voltios"
            !running -> "Motor apagado"
            v12 >= 13.0f -> "Cargando"
            v12 >= 12.2f -> "Normal"
            else -> "Carga baja"
        }
        // The colour uses the same thresholds as the text above.
        b.voltState.setTextColor(ContextCompat.getColor(activity,
            if (v12 == null || !running) R.color.muted else if (v12 < 12.2f) R.color.warning else R.color.success))

        // combustible
        val f = v.fuelBars
        b.fuelValue.text = f?.let { "$it/8" } ?: "—"
        // A missing fuel reading shows "—" and draws an empty bar.
        b.fuelBar.setProgressCompat(f ?: 0, true)

        // odómetro + viajes — respetando la unidad de la moto
        // The values are not converted; only the unit label follows the bike's setting.
        b.odoValue.text = renderKm(unit, v.odometerKm)
        b.tripAValue.text = renderKm(unit, v.tripAKm)
        b.tripBValue.text = renderKm(unit, v.tripBKm)
        // ayudas — solo lo que el tablero traiga
        b.stateTcs.text = "Control de tracción (TCS): " +
            if (v.tcsOn == true) "activado" else if (v.tcsOn == false) "desactivado" else "—"
        b.stateEngine.text = "Motor: " + if (rpm > 0) "encendido" else "apagado"
        b.stateClock.text = "Hora del tablero: " + (v.dashClock ?: "—")
        // Each entry shows as "key value"; a null map leaves the field empty.
        b.stateDevice.text = s.deviceInfo?.entries?.joinToString("  ·  ") { "${it.key} ${it.value}" }.orEmpty()
    }

    /**
     * One decimal with default-locale grouping, so 1234.56 becomes "1,234.6 km" in a US locale,
     * and null becomes "—".
     */
    private fun renderKm(unit: String, km: Float?): String =
        km?.let { "%,.1f %s".format(Locale.getDefault(), it, unit) } ?: "—"
}
