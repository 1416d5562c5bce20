/*
 * Binds the dashboard tab's controls to the shared [Bike] link. Listeners set up in the init block
 * turn taps into Bike calls. showBike reads the saved pairing into the local linked flag, and
 * render repaints the tab from each published BikeState. The linked flag decides both what the
 * connect button does and what its label says, so the init block calls showBike last, before any
 * render. Mirror fit and zoom are loaded from Prefs into MirrorFit and written back on every
 * toggle change.
 */
package com.fenvanor.dashride.ui

import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.fenvanor.dashride.BikeConfig
import com.fenvanor.dashride.Prefs
import com.fenvanor.dashride.R
import com.fenvanor.dashride.databinding.ScreenDashBinding
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.link.BikeState
import com.fenvanor.dashride.link.MirrorFit
import kotlin.math.abs

/** "Tablero": estado del enlace con la moto, vista previa del tablero y espejo. */
class DashScreen(
    private val activity: MainActivity,
    private val b: ScreenDashBinding,
    scanQr: () -> Unit,
    requestMirror: () -> Unit,
) {
    /**
     * Set only by showBike. False means no bike config is saved, and in that state the connect
     * button scans a QR code instead of connecting.
     */
    private var linked = false

    init {
        b.btnConnect.setOnClickListener {
            // Three-way toggle: with no pairing it scans, if a connection is already wanted it
            // tears it down, and otherwise it starts one. It checks wanted rather than connected,
            // so an attempt that is still pending can also be cancelled.
            when {
                !linked -> scanQr()
                Bike.state.value.wanted -> Bike.disconnect()
                else -> Bike.connect()
            }
        }
        b.btnScan.setOnClickListener { scanQr() }

        b.btnMirror.setOnClickListener {
            // A running mirror can always be stopped. Starting one needs a live connection, and
            // without it only a toast is shown.
            when {
                Bike.state.value.mirroring -> Bike.stopMirror()
                !Bike.state.value.connected -> Toast.makeText(activity, "Primero conecta con la moto", Toast.LENGTH_SHORT).show()
                else -> requestMirror()
            }
        }

        // The switch has already toggled when the click listener runs, so the new checked value is
        // what gets sent.
        b.swMap.setOnClickListener { Bike.setMapOnDash(b.swMap.isChecked) }
        setUpMirrorFit()

        b.btnTestNotif.setOnClickListener {
            // The toast follows the call's boolean result, and a false result is reported as not
            // connected.
            val sent = Bike.sendNotification("com.whatsapp", "DashRide", "Notificación de prueba")
            Toast.makeText(
                activity,
                if (sent) "Enviada al tablero" else "Primero conecta con la moto",
                Toast.LENGTH_SHORT,
            ).show()
        }

        // Called last so linked is set before the first render.
        showBike()
    }

    /** Refresca la tarjeta de la moto vinculada (también tras escanear el QR). */
    fun showBike() {
        // Null when no bike has been paired, which leaves linked false and shows the placeholder
        // name.
        val bike = BikeConfig.load(activity)
        linked = bike != null
        b.bikeName.text = if (bike == null) "Ninguna moto vinculada"
        else "${bike.ssid}  ·  modelo ${bike.model}"
        // The separate scan button appears only once a bike is linked, because before that the
        // main connect button already scans.
        b.btnScan.visibility = if (linked) View.VISIBLE else View.GONE
    }

    /** Reproduce el último estado publicado por [Bike.state]. */
    fun render(s: BikeState) {
        // Until a bike is linked, the status line shows pairing instructions instead of the link's
        // connection text.
        b.connStatus.text = when {
            !linked -> "Escanea el QR que muestra el tablero al encender la moto"
            else -> s.connection
        }
        // Colour precedence: success when connected, warning while a connection is wanted but not
        // yet up, muted otherwise.
        b.statusDot.backgroundTintList = ContextCompat.getColorStateList(
            activity,
            when {
                s.connected -> R.color.success
                s.wanted -> R.color.warning
                else -> R.color.muted
            },
        )
        b.btnConnect.text = when {
            !linked -> "Escanear QR de la moto"
            s.wanted -> "Desconectar"
            else -> "Conectar"
        }
        // Written only when it differs from the state. Setting isChecked in code does not fire the
        // click listener, so this never sends setMapOnDash back.
        if (b.swMap.isChecked != s.mapOnDash) b.swMap.isChecked = s.mapOnDash
        // The live badge needs a connection plus something being sent, either the map on the dash
        // or an active destination.
        b.liveBadge.visibility =
            if (s.connected && (s.mapOnDash || s.destination != null)) View.VISIBLE else View.GONE

        // A null frame keeps the previous preview image instead of clearing it.
        s.dashFrame?.let { b.preview.setImageBitmap(it) }
        b.message.text = s.message ?: ""

        b.mirrorBadge.visibility = if (s.mirroring) View.VISIBLE else View.GONE
        b.btnMirror.text = if (s.mirroring) "Detener transmisión" else "Transmitir pantalla"
        b.btnMirror.backgroundTintList = ContextCompat.getColorStateList(
            activity,
            if (s.mirroring) R.color.danger else R.color.brand,
        )
    }

    /** Encaje y zoom del espejo: la selección se persiste y se aplica en vivo. */
    private fun setUpMirrorFit() {
        // Each fit button maps to the integer mode stored in Prefs and MirrorFit, and each zoom
        // button maps to a scale factor.
        val fits = listOf(b.btMirrorFill to 0, b.btMirrorFit to 1, b.btMirrorStretch to 2)
        val zooms = listOf(b.btZoom100 to 1.0f, b.btZoom125 to 1.25f, b.btZoom150 to 1.5f, b.btZoom175 to 1.75f)

        val mode = Prefs.mirrorMode(activity)
        val zoom = Prefs.mirrorZoom(activity)
        MirrorFit.mode = mode
        MirrorFit.zoom = zoom
        // A stored mode that matches no button falls back to the first button (mode 0).
        b.tgMirrorFit.check((fits.firstOrNull { it.second == mode } ?: fits[0]).first.id)
        // Checks the nearest preset. A stored 1.3 is 0.05 from 1.25 and 0.2 from 1.5, so the 1.25
        // button is checked, while MirrorFit.zoom keeps the raw 1.3 until the user changes a
        // toggle.
        b.tgMirrorZoom.check((zooms.minByOrNull { abs(it.second - zoom) } ?: zooms[0]).first.id)

        // Reads both groups on any change, so the mode and zoom pair is always saved together.
        val onChange = {
            val m = fits.first { it.first.id == b.tgMirrorFit.checkedButtonId }.second
            val z = zooms.first { it.first.id == b.tgMirrorZoom.checkedButtonId }.second
            MirrorFit.mode = m
            MirrorFit.zoom = z
            Prefs.setMirror(activity, m, z)
        }
        // Listeners are added after the initial check calls, so restoring the saved selection does
        // not write back to Prefs. The checked test skips the uncheck event of the previous
        // button, so each change saves once.
        b.tgMirrorFit.addOnButtonCheckedListener { _, _, checked -> if (checked) onChange() }
        b.tgMirrorZoom.addOnButtonCheckedListener { _, _, checked -> if (checked) onChange() }
    }
}
