package com.fenvanor.dashride.ui

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.service.notification.NotificationListenerService
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenvanor.dashride.BikeConfig
import com.fenvanor.dashride.R
import com.fenvanor.dashride.core.Activation
import com.fenvanor.dashride.core.Updates
import com.fenvanor.dashride.databinding.ActivityMainBinding
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.link.BikeService
import com.fenvanor.dashride.notify.NotifyRelayService
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Pantalla única: el mapa de conducción siempre presente al fondo y, encima, las vistas de
 * las pestañas de la barra inferior (Conducción, en vivo, Moto y Ajustes). Sólo la vista de
 * la pestaña elegida se muestra; la barra inferior se esconde en Conducción cuando hay un
 * destino.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var drive: DriveScreen
    private lateinit var dash: DashScreen
    private lateinit var settings: SettingsScreen
    private lateinit var live: LiveScreen

    // Momento de la última consulta de licencia al servidor (para no repetirla a cada rato).
    private var lastCheck = 0L
    /**
     * Set only after the activation gate passes. When onCreate returns early, b and the screens
     * stay uninitialized, so every lifecycle override checks this flag before touching them;
     * reading an unset lateinit would throw.
     */
    private var ready = false

    private val askPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        Bike.startPreview() // tras responder a los permisos, arrancar la vista previa
    }

    // Transmisión a la moto ("mirror"): pide permiso de captura de pantalla y, si se concede,
    // arranca el espejo en el servicio.
    private val mirrorPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        val intent = res.data
        if (res.resultCode == Activity.RESULT_OK && intent != null)
            BikeService.startMirror(this, res.resultCode, intent)
        else Toast.makeText(this, "Transmisión cancelada", Toast.LENGTH_SHORT).show()
    }

    // Vinculación con la moto: se escanea el QR del tablero, se registra la moto y se conecta.
    private val scanQr = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@registerForActivityResult
        val config = BikeConfig.fromQr(contents)
        if (config == null) {
            Toast.makeText(this, "Ese QR no es el del tablero", Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        lifecycleScope.launch {
            // Vincular = registrar ESTA moto en la licencia.
            val r = withContext(Dispatchers.IO) {
                Activation.registerBike(this@MainActivity, config.deviceCode, config.ssid)
            }
            if (r is Activation.Result.Error) {
                Toast.makeText(this@MainActivity, r.message, Toast.LENGTH_LONG).show()
                return@launch
            }
            // The config is saved only after registration succeeds, so a rejected bike never
            // becomes the stored one.
            config.save(this@MainActivity)
            Toast.makeText(this@MainActivity, "Moto vinculada: ${config.ssid}", Toast.LENGTH_SHORT).show()
            dash.showBike()
            // Any connection already wanted, possibly to the previously paired bike, is dropped
            // before connecting to the new one.
            if (Bike.state.value.wanted) Bike.disconnect()
            Bike.connect() // conectar en seguida con la moto recién vinculada
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "Gate" de acceso: sin activación válida no se muestra ni se usa la app.
        if (!Activation.isActivated(this)) {
            ActivationActivity.open(this); finish(); return
        }
        ready = true
        Bike.init(this)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        drive = DriveScreen(
            this, b.drive,
            onNavigating = { updateBottomNav() },
            openBike = { b.bottomNav.selectedItemId = R.id.tab_dash },
            openSettings = { b.bottomNav.selectedItemId = R.id.tab_settings },
            scanQr = { launchScan() },
        )
        drive.onCreate(savedInstanceState)
        // The screen-capture intent comes from MediaProjectionManager, and its result is handed to
        // mirrorPermission.
        dash = DashScreen(this, b.dash, scanQr = { launchScan() }, requestMirror = {
            val mp = getSystemService(MediaProjectionManager::class.java)
            mirrorPermission.launch(mp.createScreenCaptureIntent())
        })
        // Ajustes: al olvidar la moto, volver a mostrar la tarjeta de la moto en la pestaña 🏍️.
        settings = SettingsScreen(this, b.settings, onBikeChanged = { dash.showBike() })
        live = LiveScreen(this, b.live)

        // Tres vistas a pantalla completa sobre el mapa de conducción; sólo una visible a la vez.
        val views = arrayOf(b.live.root, b.dash.root, b.settings.root)
        views.forEach {
            it.setBackgroundResource(R.color.bg)
            it.isClickable = true   // traga toques/scrolls: el mapa de drive no se mueve atrás
            it.visibility = View.INVISIBLE
        }
        // Arrancan en INVISIBLE; dos vueltas del hilo principal después, si sigue elegida la
        // pestaña de Conducción, pasan a GONE.
        b.root.post {
            // INVISIBLE views still take part in measure and layout. They are switched to GONE
            // only after two posted turns, and only if Conducción is still selected, so a tab
            // chosen in between keeps its visibility.
            b.root.post {
                if (b.bottomNav.selectedItemId == R.id.tab_drive) views.forEach { it.visibility = View.GONE }
            }
        }
        b.bottomNav.setOnItemSelectedListener { item ->
            // Sólo la vista de la pestaña elegida queda visible; en Conducción se ve el mapa.
            b.live.root.visibility = if (item.itemId == R.id.tab_live) View.VISIBLE else View.GONE
            b.dash.root.visibility = if (item.itemId == R.id.tab_dash) View.VISIBLE else View.GONE
            b.settings.root.visibility =
                if (item.itemId == R.id.tab_settings) View.VISIBLE else View.GONE
            true.also {
                val t0 = SystemClock.uptimeMillis()
                if (item.itemId == R.id.tab_settings) settings.refresh()
                // La vista previa sólo se mantiene visible en Ajustes y Moto.
                val keep = item.itemId == R.id.tab_settings || item.itemId == R.id.tab_dash
                Bike.previewVisible = keep
                val t1 = SystemClock.uptimeMillis()
                // Posted because the bar applies the new selectedItemId only after this listener
                // returns true. updateBottomNav reads that id.
                b.bottomNav.post { updateBottomNav() }
                b.root.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        b.root.viewTreeObserver.removeOnPreDrawListener(this); return true
                    }
                })
            }
        }

        requestPermissions()

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection runs only while the activity is at least STARTED, so the screens are
                // not rendered in the background.
                Bike.state.collect { st ->
                    drive.render(st); dash.render(st); live.render(st); settings.render(st)
                }
            }
        }
    }

    /**
     * Each forward to drive is skipped when onCreate returned before drive was built.
     */
    override fun onStart() { super.onStart(); if (ready) drive.onStart() }
    override fun onStop() { if (ready) drive.onStop(); super.onStop() }
    override fun onPause() { if (ready) drive.onPause(); super.onPause() }
    override fun onLowMemory() { super.onLowMemory(); if (ready) drive.onLowMemory() }
    override fun onDestroy() { if (ready) drive.onDestroy(); super.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (ready) drive.onSaveInstanceState(outState)
    }

    /// Consulta la vigencia al servidor y expulsa la app si ya no es válida. Se revisa al
    /// volver a la app, como mucho una vez cada 15 min. La consulta corre fuera del hilo principal.
    private fun checkLicense() {
        val now = System.currentTimeMillis()
        // The first resume always queries, since lastCheck starts at 0. After that, a resume 14
        // minutes later (840,000 ms < 900,000 ms) is skipped. lastCheck is set before the query
        // runs, so a slow or failed query still counts toward the 15 minutes.
        if (now - lastCheck < 15 * 60_000L) return
        lastCheck = now
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { Activation.check(this@MainActivity) }
            if (r is Activation.Result.Error) {
                // On a failed check, the bike link and navigation are stopped before the activity
                // finishes, so neither keeps running.
                Bike.disconnect()
                Bike.stopNavigation()
                ActivationActivity.open(this@MainActivity, r.message)
                finish()
            }
        }
    }

    // Actualización: si Updates.latest() devuelve una versión nueva, se ofrece bajarla e
    // instalarla. Se busca una vez por corrida (salvo que la actualización sea obligatoria).
    private var updateChecked = false
    private fun checkUpdate() {
        if (updateChecked) return
        updateChecked = true
        lifecycleScope.launch {
            // A null result means there is nothing to offer. The flag stays set, so there is no
            // retry for the rest of this run.
            val u = withContext(Dispatchers.IO) { Updates.latest() } ?: return@launch
            val notes = u.notes.ifBlank { "Mejoras y correcciones." }
            val forced = if (u.mandatory) "\n\nEsta actualización es obligatoria para seguir usando DashRide." else ""
            val dialog = MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle("Nueva versión ${u.name}")
                .setMessage(notes + forced)
                .setPositiveButton("Actualizar") { _, _ ->
                    Updates.downloadAndInstall(this@MainActivity, u)
                    // Clearing the flag for a mandatory update lets the next onResume offer it
                    // again if the install did not complete.
                    if (u.mandatory) updateChecked = false
                }
                .setCancelable(!u.mandatory)
            // A mandatory update gets no "Más tarde" button and cannot be dismissed with back or
            // an outside tap.
            if (!u.mandatory) dialog.setNegativeButton("Más tarde", null)
            dialog.show()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!ready) return            // sin activación: no arrancar mapa/GPS/escaneo
        checkLicense()
        checkUpdate()
        drive.onResume()
        Bike.startPreview()
        settings.refresh()
        // Si el servicio de notificaciones tiene acceso concedido, pedir que se vuelva a enlazar.
        if (NotificationManagerCompat.getEnabledListenerPackages(this)
                .contains(packageName)) {
            val cn = ComponentName(this, NotifyRelayService::class.java)
            // Any exception from requestRebind is swallowed so the rest of onResume is unaffected.
            runCatching { NotificationListenerService.requestRebind(cn) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first returns to Conducción from another tab, but only while the bar is shown. Next
        // it cancels a route preview. Only after that does it leave.
        if (b.bottomNav.selectedItemId != R.id.tab_drive &&
            b.bottomNav.visibility == View.VISIBLE) {
            b.bottomNav.selectedItemId = R.id.tab_drive
        } else if (Bike.state.value.previewPlace != null) {
            Bike.cancelPreview()
        } else {
            super.onBackPressed()
        }
    }

    private fun launchScan() {
        scanQr.launch(
            ScanOptions()
                .setPrompt("Escanea el QR que muestra el tablero de tu moto")
                .setBeepEnabled(false)
                .setOrientationLocked(false),
        )
    }

    private fun updateBottomNav() {
        // La barra se esconde sólo cuando hay destino y está elegida la pestaña de conducción.
        val nav = b.bottomNav
        val hide = Bike.state.value.destination != null && nav.selectedItemId == R.id.tab_drive
        nav.visibility = if (hide) View.GONE else View.VISIBLE
    }

    private fun requestPermissions() {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // POST_NOTIFICATIONS and NEARBY_WIFI_DEVICES are runtime permissions only from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            perms += Manifest.permission.POST_NOTIFICATIONS
            perms += Manifest.permission.NEARBY_WIFI_DEVICES
        }
        val missing = perms.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        // Only missing permissions are requested. When all are granted, the callback never runs
        // and the preview is started from onResume instead.
        if (missing.isNotEmpty()) askPermissions.launch(missing.toTypedArray())
    }
}
