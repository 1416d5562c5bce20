/*
 * Builds the settings tab: it wires the notification-access, app-filter, call-relay, PC-mode and
 * dashboard-address rows to stored preferences, fills the about text, and binds the dashboard map
 * options to MapSettings. All wiring happens once in init. After that, refresh() reads the stored
 * state back into the rows. render() takes a BikeState and updates the preview image and its
 * caption. The map controls share an ignorar flag between the local aplicar and guardar functions,
 * so values written by code are never saved back.
 */
package com.fenvanor.dashride.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import com.fenvanor.dashride.BikeConfig
import com.fenvanor.dashride.Prefs
import com.fenvanor.dashride.core.Activation
import com.fenvanor.dashride.core.Legal
import com.fenvanor.dashride.core.Support
import com.fenvanor.dashride.databinding.ScreenSettingsBinding
import com.fenvanor.dashride.link.BikeState
import com.fenvanor.dashride.render.MapSettings
import com.google.android.material.slider.Slider
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Pestaña "Ajustes": accesos (notificaciones, apps, llamadas, modo PC, dirección
 * del tablero) y las opciones del mapa del tablero con una vista previa.
 */
class SettingsScreen(
    private val activity: MainActivity,
    private val b: ScreenSettingsBinding,
    private val onBikeChanged: () -> Unit,
) {

    init {
        // "Licencia de <nombre>" en la tarjeta del titular, solo si hay un nombre.
        val titular = Activation.customerName(activity)
            ?.takeIf { it.isNotBlank() }
            ?.let { "Licencia de $it" }
        // titular is null when there is no customer name or it is blank, so the owner label keeps
        // its layout visibility.
        if (titular != null) {
            b.licenseOwner.text = titular
            b.licenseOwner.visibility = View.VISIBLE
        }
        b.btnTerms.setOnClickListener { Legal.show(activity) }
        b.supportCard.setOnClickListener { Support.openDiscord(activity) }
        b.rowNotifAccess.setOnClickListener {
            activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        // The picker callback calls refresh() so the "N apps elegidas" count reflects the new
        // selection.
        b.rowApps.setOnClickListener { AppPicker.show(activity) { refresh() } }
        // Click listeners are used instead of checked-change listeners, so refresh() setting
        // isChecked never writes the preference back.
        b.swCalls.setOnClickListener { Prefs.setRelayCalls(activity, b.swCalls.isChecked) }
        b.swPcMode.setOnClickListener { Prefs.setPcMode(activity, b.swPcMode.isChecked) }
        b.rowHost.setOnClickListener { editHost() }
        // La sección avanzada no se muestra.
        b.advancedTitle.visibility = View.GONE
        b.advancedCard.visibility  = View.GONE
        setUpMap()
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
        // orEmpty gives an empty prefix when there is no name, so the text starts directly with
        // the app name and version.
        val where = Activation.customerName(activity)?.let { "Licencia de $it\n" }.orEmpty()
        b.about.text = "${where}DashRide $version" +
            "\nApp independiente, no afiliada a SYM ni a ningún fabricante." +
            "\nMapas © OpenStreetMap · OpenFreeMap · rutas OSRM · búsqueda Photon/Nominatim"
        // Fills the status rows once at creation; later updates come from the picker, the host
        // dialog or outside callers.
        refresh()
    }

    /** Muestra el último frame del tablero como vista previa y el estado en el pie. */
    fun render(s: BikeState) {
        // Returns early while the tab is hidden, so neither the bitmap nor the caption change.
        if (b.root.visibility != View.VISIBLE) return  // oculta: no gastar ciclos
        // A null dashFrame leaves the previous preview image in place.
        s.dashFrame?.let { b.mapPreview.setImageBitmap(it) }
        // A destination takes precedence over connected, so the navigation caption shows even
        // while linked.
        b.mapPreviewCaption.text = when {
            s.destination != null -> "Vista previa del tablero · navegación en curso"
            s.connected           -> "Vista previa del tablero · los cambios se ven al instante en la moto"
            else                  -> "Vista previa del tablero · los cambios se ven al instante"
        }
    }

    /** Estado de los permisos / apps / vínculo. */
    fun refresh() {
        // Access counts as granted only when this package appears among the enabled notification
        // listeners.
        val granted = NotificationManagerCompat.getEnabledListenerPackages(activity)
            .contains(activity.packageName)
        b.notifStatus.text = if (granted) "Concedido" else "Toca para activarlo (necesario para avisos)"
        val allowed = Prefs.allowedApps(activity)
        // An empty set is shown as all apps; otherwise only the count is shown.
        b.appsStatus.text = if (allowed.isEmpty()) "Todas las apps" else "${allowed.size} apps elegidas"
        b.swCalls.isChecked  = Prefs.relayCalls(activity)
        b.swPcMode.isChecked = Prefs.pcMode(activity)
        val cfg = BikeConfig.load(activity)
        b.hostStatus.text = if (cfg == null) "Sin moto vinculada" else "${cfg.host}:${cfg.port}"
    }

    /**
     * Opciones del mapa del tablero: cada control guarda al cambiarlo y los controles
     * se vuelven a pintar con lo guardado. El botón de reset vuelve a los predeterminados.
     */
    private fun setUpMap() {
        val tamanos = arrayOf("Normal", "Grande", "Muy grande")
        // Evita guardar mientras se cargan valores en los controles.
        var ignorar = false
        fun aplicar(s: MapSettings) {
            ignorar = true
            // Rounds to the nearest 0.2 and clamps to the slider range, because a Material Slider
            // rejects out-of-range values; e.g. 15.37 becomes 76.85, then 77, then 15.4.
            b.slZoom.value = ((s.zoom * 5).roundToInt() / 5f).coerceIn(b.slZoom.valueFrom, b.slZoom.valueTo)
            b.slTilt.value = s.tilt.toFloat().coerceIn(0f, 60f)
            b.slText.value = s.textSize.toFloat()
            b.tgTheme.check(when (s.theme) {
                0 -> b.btLight.id
                1 -> b.btDark.id
                else -> b.btAuto.id
            })
            // Clamping keeps the index inside the four buttons; e.g. a stored 5 selects btBannerL.
            b.tgBannerSize.check(listOf(b.btBannerXS, b.btBannerS, b.btBannerM, b.btBannerL)[s.bannerSize.coerceIn(0, 3)].id)
            b.tgBannerV.check(if (s.bannerBottom) b.btBannerBottom.id else b.btBannerTop.id)
            b.tgBannerH.check(if (s.bannerRight) b.btBannerRight.id else b.btBannerLeft.id)
            b.swEta.isChecked = s.showEta
            b.swEtaRight.isChecked = s.etaRight
            b.swArrowCenter.isChecked = s.arrowCenter
            b.sw3d.isChecked = s.buildings3d
            b.swPois.isChecked = s.pois
            // Locale.US forces a dot as the decimal separator whatever the device locale.
            b.lblZoom.text = "Zoom de navegación  ·  ${"%.1f".format(Locale.US, s.zoom)}"
            b.lblTilt.text = "Inclinación 3D  ·  ${s.tilt}°"
            // textSize is clamped to 0..2 to index tamanos; e.g. 1 shows "Grande".
            b.lblText.text = "Tamaño de calles en el tablero  ·  ${tamanos[s.textSize.coerceIn(0, 2)]}"
            // Cleared only after every control is set, because check() fires the group listeners
            // synchronously and would otherwise call guardar mid-load.
            ignorar = false
        }
        fun guardar() {
            if (ignorar) return
            // The mappings mirror aplicar: an unrecognised theme selection saves 2 (auto), and an
            // unrecognised banner selection saves 0 (XS).
            val s = MapSettings(
                zoom = b.slZoom.value,
                tilt = b.slTilt.value.toInt(),
                textSize = b.slText.value.toInt(),
                theme = when (b.tgTheme.checkedButtonId) {
                    b.btLight.id -> 0
                    b.btDark.id -> 1
                    else -> 2
                },
                bannerSize = when (b.tgBannerSize.checkedButtonId) {
                    b.btBannerS.id -> 1
                    b.btBannerM.id -> 2
                    b.btBannerL.id -> 3
                    else -> 0
                },
                bannerRight = b.tgBannerH.checkedButtonId == b.btBannerRight.id,
                bannerBottom = b.tgBannerV.checkedButtonId == b.btBannerBottom.id,
                showEta = b.swEta.isChecked,
                etaRight = b.swEtaRight.isChecked,
                arrowCenter = b.swArrowCenter.isChecked,
                buildings3d = b.sw3d.isChecked,
                pois = b.swPois.isChecked,
            )
            s.save(activity)
            // Re-applying updates the labels and snaps the zoom to the 0.2 grid shown by the
            // slider.
            aplicar(s)
        }
        // The initial load runs with ignorar set, so it triggers no save.
        aplicar(MapSettings.current)

        listOf(b.slZoom, b.slTilt, b.slText).forEach { s ->
            s.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {}
                // Saves only when a drag ends, not on every intermediate value.
                override fun onStopTrackingTouch(slider: Slider) = guardar()
            })
        }
        listOf(b.tgTheme, b.tgBannerSize, b.tgBannerV, b.tgBannerH).forEach { grupo ->
            grupo.addOnButtonCheckedListener { _, _, checked -> if (checked) guardar() }
        }
        listOf(b.swEta, b.swEtaRight, b.swArrowCenter, b.sw3d, b.swPois).forEach { it.setOnClickListener { guardar() } }
        b.btnMapReset.setOnClickListener {
            // MapSettings() with no arguments gives the defaults, which are saved and shown.
            val ref = MapSettings()
            ref.save(activity)
            aplicar(ref)
        }
    }

    private fun editHost() {
        val edit = EditText(activity).apply {
            // Shows the stored override or, when none exists, the default address.
            setText(Prefs.of(activity).getString("host_override", "192.168.4.1:8200"))
        }
        AlertDialog.Builder(activity)
            .setTitle("Dirección del tablero")
            .setView(edit)
            .setPositiveButton("Guardar") { _, _ ->
                val v = edit.text.toString().trim()
                val editor = Prefs.of(activity).edit()
                // Vaciar el campo o dejar el valor por defecto borra el override.
                if (v.isEmpty() || v == "192.168.4.1:8200") editor.remove("host_override")
                else editor.putString("host_override", v)
                editor.apply()
                refresh()
                // Runs after refresh(), so the host row already shows the new address when the
                // owner reacts.
                onBikeChanged()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
