/*
 * Binds a live motorcycle state to the dashboard views and keeps the accent color theme in sync.
 * The constructor builds one tappable color swatch per color option, wires the buttons and applies
 * the saved theme once. applyTheme runs again whenever a swatch is tapped and pushes the accent to
 * the halo, labels, connect button and accentListener. renderState is meant to be called
 * repeatedly. It refreshes the maintenance card and the saved snapshot only when their inputs
 * change, and it redraws the connection and gauge views only when a six-value status list differs
 * from the previous call.
 */
package app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.bike.BikeConnection
import app.bike.BikeState
import app.dashride.util.DashRideUtils
import app.hud.ConnectionMode
import app.trip.MaintenanceItem
import app.trip.MaintenanceStatus
import app.trip.VehicleStore
import app.ui2.DashboardBinding
import app.util.ButtonEffects
import app.util.FileStore
import com.fenvanor.dashride.R
import com.fenvanor.dashride.ui.MainActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Renderiza el estado en vivo de la moto.
 */
class DashboardBinder(
    private val activity: MainActivity,
    private val binding: DashboardBinding,
    actionHandler: ActionHandler
) {
    /**
     * Status list from the previous renderState; null until the first call, so the first render
     * always passes the equality check below.
     */
    private var lastStatusFlags: List<Any?>? = null
    /**
     * Connection flag from the last ring update; null means no ring state has been drawn yet,
     * which makes the first one jump instead of animate.
     */
    private var lastConnected: Boolean? = null
    /**
     * Rounded odometer plus the maintenance file's modification time; starts null so the first
     * render always rebuilds the maintenance text.
     */
    private var maintenanceState: Pair<Float?, Long>? = null
    /**
     * savedAt of the last snapshot shown; -1 makes any real snapshot count as new on the first
     * render.
     */
    private var lastUpdateTime = -1L
    /**
     * Text colors that hornButton gets back when no maintenance is pending; they are read lazily
     * from the button the first time they are needed.
     */
    private val colorFallback = lazy { binding.hornButton.textColors }
    private val placeholder = "--"
    /**
     * Called with the accent color at the end of every applyTheme, including the one run from the
     * constructor, which happens before any caller can assign it.
     */
    var accentListener: ((Int) -> Unit)? = null

    init {
        val nombreGuardado = activity.getSharedPreferences("dashride_lic", Context.MODE_PRIVATE).getString("nombre", null)
        // Keeps only the first word of the stored name after trimming, and a missing or blank name
        // gives the plain greeting.
        val nombre = nombreGuardado?.trim()?.split(" ")?.firstOrNull()?.takeIf { !it.isBlank() }
        binding.speedLabel.text = if (nombre != null) "Hola, $nombre" else "Hola"
        binding.btnCabinConnect.setOnClickListener { actionHandler.toggle() }
        binding.secondSegmentedBar.setSegments(6)

        // Density converts the dp sizes below to pixels, so 30 becomes 82 px at a density of 2.75.
        val scale = activity.resources.displayMetrics.density
        val options = FileStore.colorOptions(activity)
        // Swatches are added in the same order as the options, and applyTheme depends on that,
        // since it maps child i back to options[i].
        binding.infoContainer.run {
            removeAllViews()
            options.forEach { option ->
                val swatch = View(activity).apply {
                    contentDescription = "Color ${option.label}"
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(option.color) }
                    setOnClickListener {
                        FileStore.saveColor(activity, option.key)
                        applyTheme()
                        animate().scaleX(1.18f).scaleY(1.18f).setDuration(120).withEndAction { animate().scaleX(1f).scaleY(1f).setDuration(160).start() }.start()
                    }
                }
                // The 48dp frame gives each 30dp circle a larger touch target, and taps on it are
                // forwarded to the swatch's own click handler.
                val frame = FrameLayout(activity).apply {
                    addView(swatch, FrameLayout.LayoutParams((30 * scale).toInt(), (30 * scale).toInt(), android.view.Gravity.CENTER))
                    setOnClickListener { swatch.performClick() }
                }
                addView(frame, LinearLayout.LayoutParams((48 * scale).toInt(), (48 * scale).toInt()))
            }
        }
        // Runs after the swatches exist so that the selection ring and scale can be applied to
        // them.
        applyTheme()
        // A spin on the bike view reveals the hidden color row with a 300 ms fade-in; once the row
        // is visible, later spins do nothing.
        binding.moto360View.onSpin = {
            val filaColores = binding.infoContainer
            if (filaColores.visibility != View.VISIBLE) {
                filaColores.visibility = View.VISIBLE
                filaColores.alpha = 0f
                filaColores.animate().alpha(1f).setDuration(300).start()
            }
        }
        // Posted so that the trip row only appears after the bike view has gone through a layout
        // pass.
        binding.moto360View.post { binding.tripRow.visibility = View.VISIBLE }
        binding.lightsButton.setOnClickListener { activity.onLightsButton() }
        binding.resetButton.setOnClickListener { activity.onResetButton() }
        binding.hornButton.setOnClickListener { activity.onHornButton() }
        binding.tripButton.setOnClickListener { activity.onTripButton() }
    }

    /**
     * Reads the selected option and accent from FileStore and restyles every swatch and
     * accent-colored view, so it can be called again at any time.
     */
    fun applyTheme() {
        val opt = FileStore.selectedColorOption(activity)
        val accent = FileStore.accentColor(activity)
        opt?.let { binding.moto360View.loadColor(it.key) }
        binding.gearLabel.text = opt?.let { "Color · ${it.label}" } ?: "Color"

        val scale = activity.resources.displayMetrics.density
        val options = FileStore.colorOptions(activity)
        // Each child is expected to be a frame whose first child is a swatch with a
        // GradientDrawable background, as built in the constructor.
        for (i in 0 until binding.infoContainer.childCount) {
            val swatch = (binding.infoContainer.getChildAt(i) as ViewGroup).getChildAt(0)
            val option = options.getOrNull(i)
            val selected = option?.key == opt?.key

            val drawableColor = swatch.background as GradientDrawable
            // Ring width is 3 or 1 times the whole-number density, with a minimum factor of 1; at
            // density 2.75 the factor is 2, so the selected ring is 6 px and the others are 2 px.
            val ringWidth = (if (selected) 3 else 1) * if (scale.toInt() >= 1) scale.toInt() else 1
            val ringColor = if (selected) accent else ContextCompat.getColor(activity, R.color.outline_soft)
            drawableColor.setStroke(ringWidth, ringColor)

            // The selected swatch is held at 1.15x scale, so a later applyTheme settles whatever
            // scale the click animation left behind.
            swatch.animate().scaleX(if (selected) 1.15f else 1f).scaleY(if (selected) 1.15f else 1f).setDuration(200).start()
        }

        binding.haloView.setAccent(accent)
        binding.headingLabel.setTextColor(accent)
        binding.btnCabinConnect.setBackgroundTintList(ColorStateList.valueOf(accent))
        binding.btnCabinConnect.setTextColor(Color.WHITE)
        binding.btnCabinConnect.iconTint = ColorStateList.valueOf(Color.WHITE)
        binding.btnCabinConnect.elevation = 14f * binding.btnCabinConnect.resources.displayMetrics.density
        // Colored outline shadows need API 28, so older devices keep the default shadow color.
        if (Build.VERSION.SDK_INT >= 28) {
            binding.btnCabinConnect.setOutlineSpotShadowColor(accent)
            binding.btnCabinConnect.setOutlineAmbientShadowColor(accent)
        }
        accentListener?.invoke(accent)
    }

    // Texto + colores en runtime
    fun setStatusText(view: TextView, text: String, colorRes: Int) {
        view.text = text
        val col = ContextCompat.getColor(activity, colorRes)
        view.setTextColor(col)
        // The neutral color uses the panel edge as its background; any other color keeps its RGB
        // with alpha 0x24, so 0xFF4CAF50 becomes a faint 0x244CAF50 tint behind text of the same
        // hue.
        val bg = if (colorRes == R.color.status_neutral) {
            ContextCompat.getColor(activity, R.color.background_panel_edge)
        } else {
            (col and 0x00FFFFFF) or 0x24000000
        }
        view.backgroundTintList = ColorStateList.valueOf(bg)
    }

    /**
     * Redraws the dashboard from one BikeState, doing the cheap change checks first and returning
     * early when nothing relevant moved.
     */
    fun renderState(state: BikeState) {
        val connected = state.connected
        val vehicle = state.vehicle
        // Data counts as live only while connected and when the vehicle timestamp is less than
        // 5000 ms old.
        val live = vehicle != null && System.currentTimeMillis() - vehicle.timestamp < 5000 && connected
        val tokenGuardado = DashRideUtils.loadNetworkConfig(activity)
        val hasToken = tokenGuardado != null
        // These six values decide whether the connection section below has to be redrawn; the list
        // is compared element by element, using each value's own equals, including the vehicle
        // object.
        val statusFlags = listOf(connected, state.wanted, hasToken, vehicle, live, binding.scrollRoot.isShown)

        // Tarjeta de mantenimiento pendiente
        val snapshot = VehicleStore.loadSnapshot(activity)
        val odometro = snapshot?.odometerKm
        val odo = odometro?.let { Math.round(it).toFloat() }
        // The file's modification time acts as a version number, so edits to the maintenance list
        // trigger a rebuild even when the odometer has not changed.
        val gVersion = File(activity.filesDir, "mantenimiento.json").lastModified()
        val maintState = Pair(odo, gVersion)
        // Rebuilds only when the rounded odometer or the file version differs; a change of 0.3 km
        // that rounds to the same value is skipped.
        if (maintState != maintenanceState) {
            maintenanceState = maintState
            val manttos = VehicleStore.getMaintenance(activity)
            val pendientes = mutableListOf<Pair<MaintenanceItem, Int>>()
            manttos.forEach { m ->
                val (restante, estado) = VehicleStore.evaluateMaintenance(m, odometro)
                // Only items evaluated as DUE or SOON are kept, together with their remaining
                // distance.
                if (estado == MaintenanceStatus.DUE || estado == MaintenanceStatus.SOON) {
                    pendientes.add(Pair(m, restante!!))
                }
            }
            // The item with the smallest remaining distance wins; between 300 and -50 km the -50
            // item is chosen and shown as already due.
            val viaje = pendientes.minByOrNull { it.second }
            val tMant = if (viaje == null) {
                "Mantenimiento"
            } else {
                val res = viaje.second
                val maint = viaje.first
                if (res <= 0) "Mantenimiento · ya toca ${maint.name.lowercase(java.util.Locale.ROOT)}"
                else String.format(java.util.Locale.getDefault(), "Mantenimiento · %s en %,d km", maint.name.lowercase(java.util.Locale.ROOT), res)
            }
            binding.hornButton.text = tMant
            // With no pending item the original colors come back; a due item (0 km or less) turns
            // yellow and a soon item turns amber.
            if (viaje == null) binding.hornButton.setTextColor(colorFallback.value)
            else binding.hornButton.setTextColor(ContextCompat.getColor(activity, if (viaje.second <= 0) R.color.security_yellow else R.color.amber_pending))
        }

        // The time label and odometer card are refreshed only when the snapshot carries a new
        // savedAt.
        if (snapshot != null && snapshot.savedAt != lastUpdateTime) {
            this.lastUpdateTime = snapshot.savedAt
            val delta = System.currentTimeMillis() - snapshot.savedAt
            // Under a minute shows 'Ahora mismo', under an hour shows whole minutes (150000 ms
            // gives 'Hace 2 min'), and anything older shows a Spanish long date whose first letter
            // is capitalized.
            val updateMsg = when {
                delta < 60_000L -> "Ahora mismo"
                delta < 3_600_000L -> "Hace ${delta / 60_000} min"
                else -> {
                    val fmt = SimpleDateFormat("EEEE d 'de' MMMM, h:mm a", java.util.Locale("es", "CO"))
                    fmt.format(java.util.Date(snapshot.savedAt)).replaceFirstChar { it.uppercase() }
                }
            }
            binding.clockLabel.text = updateMsg

            // Odómetro principal con los parciales justo debajo
            binding.odometerLabel.apply {
                visibility = View.VISIBLE
                val kmTotal = snapshot.odometerKm?.let { val txt = String.format(java.util.Locale.getDefault(), "Odómetro  %,.0f km", it); txt }
                val parcial = snapshot.tripAKm?.let { String.format(java.util.Locale.getDefault(), "Parcial A %,.1f", it) }
                val parcialB = snapshot.tripBKm?.let { String.format(java.util.Locale.getDefault(), "B %,.1f", it) }
                // The trip line appears only if at least one partial exists, for example 'Parcial
                // A 12.3  ·  B 4.5'.
                val trip = listOfNotNull(parcial, parcialB).joinToString("  ·  ").takeIf { !it.isBlank() }
                val gas = snapshot.fuelBars?.let { g -> "Gasolina  ${g.toInt()}/8 rayitas" }
                val voltaje = snapshot.batteryVolts
                // Locale.US keeps a dot as the decimal separator in the voltage whatever the
                // device locale is.
                val bat = voltaje?.let { String.format(java.util.Locale.US, "Batería  %.1f V", it) }
                // Null parts are dropped, so the card shows only the lines that have data, one per
                // line.
                text = listOfNotNull(kmTotal, trip, gas, bat).joinToString("\n")
            }

            // Se muestra si hay datos de servicio cargados
            val mochilaVisible = if (snapshot.serviceKm != null && snapshot.serviceDate != null) View.VISIBLE else View.GONE
            // Shown only when both the service distance and the service date are present in the
            // snapshot.
            binding.tripButton.visibility = mochilaVisible
        }

        // Everything below only runs when the status list has changed, so a repeated state with
        // the same flags and the same vehicle leaves the views as they are.
        if (statusFlags == lastStatusFlags) return
        lastStatusFlags = statusFlags
        // Divider color priority: live data is green, a pending search is amber, otherwise
        // neutral.
        binding.divider.backgroundTintList = ContextCompat.getColorStateList(activity, if (live) R.color.state_connected else if (state.wanted) R.color.amber_pending else R.color.status_neutral)
        // Chooses the status line by checking connection first, then whether vehicle data exists,
        // then whether it is live and rpm is above zero.
        val madetu = if (!connected) { if (state.wanted) "Buscando el tablero…" else "Tablero sin conexión" }
                     else if (vehicle == null) "Tablero conectado · leyendo…"
                     else if (live) { if ((vehicle.rpm ?: 0) > 0) "Tablero conectado · motor encendido" else "Tablero conectado · en reposo" }
                     else "Tablero conectado · esperando datos"
        binding.temperatureLabel.text = madetu
        val modeny = if (connected) ConnectionMode.ONLINE else if (state.wanted) ConnectionMode.SEARCHING else ConnectionMode.OFF
        binding.haloView.setMode(modeny)
        binding.btnCabinConnect.visibility = if (connected) View.GONE else View.VISIBLE
        // Without a saved network config the button offers the QR scan; otherwise it cancels an
        // active search or starts a connection.
        binding.btnCabinConnect.text = if (!hasToken) "Escanear QR de la moto" else if (state.wanted) "Cancelar búsqueda" else "Conectar"
        // The ring is only touched when the connection flag flips, or on the very first render.
        if (lastConnected != connected) {
            // Anillo de conexión: salto inmediato en el primer estado, animado en los cambios
            val immediate = lastConnected == null
            val moto = binding.moto360View
            val target = if (connected) 1f else 0f
            // The first render sets the ring straight to its end value and resets glowPhase to -1,
            // without animating.
            if (immediate) {
                moto.connectAnimator?.cancel()
                moto.connectProgress = target
                moto.glowPhase = -1f
                moto.invalidate()
            } else if (moto.connectProgress != target) {
                moto.connectAnimator?.cancel()
                val animator = ValueAnimator.ofFloat(0f, 1f)
                // Connecting takes 1100 ms and disconnecting takes 400 ms, both decelerating.
                animator.duration = if (connected) 1100L else 400L
                animator.interpolator = DecelerateInterpolator()
                val from = moto.connectProgress
                animator.addUpdateListener { anim ->
                    val t = anim.animatedValue as Float
                    moto.connectProgress = from + (target - from) * t
                    moto.invalidate()
                }
                // Cancelling an animator also calls onAnimationEnd, which clears connectAnimator;
                // the old one is cancelled before the new one is stored on the line after start,
                // so the new reference is not wiped.
                animator.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        moto.connectAnimator = null
                    }
                })
                animator.start()
                moto.connectAnimator = animator
            }
            lastConnected = connected
        }
        // The connect button pulses only while a search is wanted and no connection exists yet.
        ButtonEffects.setPulsing(binding.btnCabinConnect, state.wanted && !connected)
        // Without vehicle data the subtitle gives the next step for the user; with data it lists
        // the dashboard clock and a miles note, or 'Lista para rodar' when neither is present.
        val da = if (vehicle == null) { if (connected) "Leyendo datos del tablero…" else if (state.wanted) "Enciende la moto y acerca el teléfono" else if (!hasToken) "Escanea el QR que muestra el tablero para vincularla" else "Esperando conexión con el tablero" } else {
            val parts = listOfNotNull(vehicle.dashClock?.let { "Hora del tablero $it" }, if (vehicle.metric == false) "millas" else null).joinToString("  ·  ")
            parts.ifBlank { "Lista para rodar" }
        }
        binding.cadenceLabel.setText(da)
        val rpmLabel = binding.tripLabel
        val speedValueLabel = binding.rightLabel
        val batteryStatusLabel = binding.batteryStatusLabel
        val engineLabel = binding.batteryLabel
        val gauge = binding.radialGauge
        val batteryBar = binding.secondSegmentedBar
        val fuelBar = binding.segmentedBar

        // Without a vehicle, every gauge shows placeholders and the method stops here.
        if (vehicle == null) {
            gauge.setLive(false)
            speedValueLabel.text = placeholder
            rpmLabel.text = placeholder
            engineLabel.text = "Esperando datos"
            engineLabel.setTextColor(ContextCompat.getColor(activity, R.color.status_neutral))
            // The bars' waiting animation follows the connected flag read from
            // BikeConnection.stateRef at this moment.
            val powered = BikeConnection.stateRef.value.connected
            fuelBar.setWaiting(powered); batteryBar.setWaiting(powered)
            batteryStatusLabel.text = "Esperando datos"
            batteryStatusLabel.setTextColor(ContextCompat.getColor(activity, R.color.status_neutral))
            return
        }

        val startMantum = vehicle.rpm ?: 0
        // rpm is shown only while the data is live; stale data shows the placeholder even if an
        // rpm value exists.
        rpmLabel.text = if (live) String.format(Locale.getDefault(), "%,d", startMantum) else placeholder
        engineLabel.text = if (!live) "Esperando datos" else if (startMantum > 0) "Encendido" else "Apagado"
        engineLabel.setTextColor(ContextCompat.getColor(activity, if (live && startMantum > 0) R.color.state_connected else R.color.status_neutral))

        val speedMantum = vehicle.speedKmh
        speedValueLabel.text = speedMantum?.toString() ?: placeholder
        // A metric value of null is treated as metric; only an explicit false switches to miles.
        binding.leftLabel.text = if (vehicle.metric == false) "mph" else "km/h"
        gauge.setLive(live && speedMantum != null)
        gauge.setValue(speedMantum ?: 0)

        val voltage = vehicle.voltage
        binding.voltageLabel.text = voltage?.let { String.format(Locale.US, "%.1f V", it) } ?: placeholder
        val isOn = startMantum > 0
        // With the engine off, below 11.8 V means a low battery; with it running, 13.0 V or more
        // is charging, 12.5 V or more is normal, and anything lower is not charging.
        batteryStatusLabel.text = when {
            voltage == null -> "Esperando datos"
            !isOn && voltage < 11.8f -> "Batería baja"
            !isOn -> "Motor apagado"
            voltage >= 13.0f -> "Cargando"
            voltage >= 12.5f -> "Normal"
            else -> "No está cargando"
        }
        // For example, 12.8 V with rpm above zero gives green, 12.2 V running gives yellow, and
        // 11.5 V with the engine off gives amber.
        val colorEnergia = when {
            voltage == null -> R.color.status_neutral
            isOn -> if (voltage >= 12.5f) R.color.state_connected else R.color.security_yellow
            voltage < 11.8f -> R.color.amber_pending
            else -> R.color.status_neutral
        }
        batteryStatusLabel.setTextColor(ContextCompat.getColor(activity, colorEnergia))
        batteryBar.setWaiting(voltage == null && connected)
        // Maps 11 to 14.5 V onto six segments, clamped to 0 to 6; 12.6 V gives 1.6/3.5*6 = 2.74,
        // which becomes 2 lit segments, and 10 V clamps to 0.
        batteryBar.setLit(if (voltage != null) ((voltage - 11f) / 3.5f * 6).toInt().coerceIn(0, 6) else 0)
        batteryBar.setColor(ContextCompat.getColor(activity, if (colorEnergia == R.color.status_neutral) R.color.accent_energy else colorEnergia))

        val fuelMantum = vehicle.fuelBars
        binding.fuelLabel.text = if (fuelMantum == null) placeholder else "${fuelMantum}/8"
        fuelBar.setWaiting(fuelMantum == null && connected)
        fuelBar.setLit(fuelMantum ?: 0)
        // Fuel turns amber at one bar or less; an unknown level counts as 8, so it stays in the
        // energy color.
        fuelBar.setColor(ContextCompat.getColor(activity, if ((fuelMantum ?: 8) <= 1) R.color.amber_pending else R.color.accent_energy))

        // The unit only changes the suffix; the value is formatted as received, without
        // conversion.
        val unidad = if (vehicle.metric == false) "mi" else "km"
        val parcial = vehicle.odometerKm?.let { String.format(Locale.getDefault(), "%,.0f %s", it, unidad) } ?: placeholder
        binding.altitudeLabel.text = parcial

        val tripA = vehicle.tripAKm?.let { String.format(Locale.getDefault(), "%,.1f", it) } ?: placeholder
        binding.tripALabel.text = "Parcial A $tripA"
        val tripB = vehicle.tripBKm?.let { String.format(Locale.getDefault(), "%,.1f", it) } ?: placeholder
        binding.tripBLabel.text = "Parcial B $tripB"

        // TCS on shows green and off shows amber, while the side stand down shows yellow; an
        // unknown value shows '--' in neutral.
        setStatusText(binding.stateTcs, when (vehicle.tcsOn) {
            true -> "TCS ON"
            false -> "TCS OFF"
            null -> "TCS --"
        }, when (vehicle.tcsOn) {
            true -> R.color.state_connected
            false -> R.color.amber_pending
            null -> R.color.status_neutral
        })
        setStatusText(binding.stateStand, when (vehicle.sideStandDown) {
            true -> "Pata ABAJO"
            false -> "Pata arriba"
            null -> "Pata lateral --"
        }, when (vehicle.sideStandDown) {
            true -> R.color.security_yellow
            false -> R.color.state_connected
            null -> R.color.status_neutral
        })
        // The note is cleared on every full render that reaches this point.
        binding.stateNote.text = ""
    }
}
