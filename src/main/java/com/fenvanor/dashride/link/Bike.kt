package com.fenvanor.dashride.link

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.projection.MediaProjection
import android.net.Network
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import app.bike.BikeConnection
import com.fenvanor.dashride.BikeConfig
import com.fenvanor.dashride.Prefs
import com.fenvanor.dashride.core.Activation
import com.fenvanor.dashride.nav.Fix
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.LocationFilter
import com.fenvanor.dashride.nav.NavState
import com.fenvanor.dashride.nav.NavigationEngine
import com.fenvanor.dashride.nav.OsrmRouter
import com.fenvanor.dashride.nav.Place
import com.fenvanor.dashride.nav.RouteSimulator
import com.fenvanor.dashride.nav.TurnSensor
import com.fenvanor.dashride.render.DashRenderer
import com.fenvanor.dashride.render.MapSettings
import com.fenvanor.dashride.render.TileCache
import com.fenvanor.dashride.render.VectorMap
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Singleton con toda la lógica del lado del teléfono: GPS, motor de navegación,
 * simulador, renderer, enlace con la moto y el bucle que genera los frames.
 *
 * Aquí NO hay Activity ni ViewModel: la UI (o el BikeService cuando estás fuera
 * de la app) solo LEE `state` y llama a métodos. Así el cerebro vive igual con
 * o sin interfaz.
 */
object Bike {

    private const val TAG = "Bike"
    private const val FPS_START = 8
    private const val FPS_MIN = 3
    private const val FPS_MAX = 12
    private const val FPS_IDLE = 2   // sin ruta no hay nada que pintar: despierta el mínimo

    private lateinit var app: Context

    private val _state = MutableStateFlow(BikeState())
    val state: StateFlow<BikeState> = _state

    // --- estado interno ---
    @Volatile private var link: BikeLink? = null
    @Volatile private var engine: NavigationEngine? = null
    @Volatile private var simulator: RouteSimulator? = null
    @Volatile private var navCheck: NavCheck? = null   // verificación automática del route-engine

    private val filter = LocationFilter()
    @Volatile private var pos: LatLng? = null
    @Volatile private var heading = 0f
    @Volatile private var shownHeading = 0f       // heading con blend aplicado (lo que se ve)
    private var turnSensor: TurnSensor? = null  // giroscopio que da rumbo fluido en curvas
    // Último fix GPS aceptado.
    @Volatile private var fix: Fix? = null

    @Volatile private var loopRunning = false

    // Red Wi-Fi de la moto: la tomamos al unirnos y la reutilizamos al reconectar.
    @Volatile private var bikeNetwork: Network? = null
    private var joiner: WifiJoiner? = null

    @Volatile private var mirror: ScreenMirror? = null

    // Si la pantalla de la moto está reservada al espejo, el modo-mapa normal
    // no puede pisarla. `mapOnDash` registra la intención, no el estado real.
    @Volatile private var mapModeActive = false
    private var lastReroute = 0L
    private var offRouteSince = 0L  // cuándo empezamos a alejarnos de la ruta

    // Contador de adaptaciones del ritmo, para ver en el log si el auto-ajuste funciona.
    private val metrics = FrameStats()

    private lateinit var renderer: DashRenderer
    // Mapa vectorial del tablero. Se (re)crea cuando cambia el tamaño de la pantalla,
    // los dpi o el estilo; si falla, se usa el mapa de respaldo.
    @Volatile private var vector: VectorMap? = null
    // Si el mapa vectorial no arranca ni tras un reintento, se desactiva y el tablero
    // usa el mapa de respaldo.
    @Volatile private var vectorDisabled = false
    private var vectorRetries = 0
    // Modo de dibujo del mapa vectorial; se alterna una vez si no arranca.
    @Volatile private var vectorTexture = true
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    // El mapa también se dibuja cuando la vista previa está en pantalla en el teléfono.
    @Volatile var previewVisible = false

    fun init(ctx: Context) {
        // Later calls are ignored, so the context from the first call is the one kept.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        MapSettings.load(app)
        renderer = DashRenderer(TileCache(app.cacheDir))
    }

    // ------------------------------------------------------------------
    // Ciclo de vida (lo llama la UI o el servicio)
    // ------------------------------------------------------------------

    /** Sólo muestra el mapa en el teléfono, sin conectar la moto. */
    fun startPreview() {
        startLocation()
        startLoop()
    }

    /** Conecta con la moto. Si no hay config guardada, deja a la UI mostrar el escáner. */
    fun connect() {
        _state.update { it.copy(wanted = true) }
        BikeService.start(app)
        startLocation()
        startLoop()
        openLink()
        BikeConnection.INSTANCE.startSession()   // the other engine's session, which the Java screens read
    }

    /** Desconexión limpia: sale del modo-mapa, cierra el enlace y suelta la Wi-Fi de la moto. */
    fun disconnect() {
        _state.update { it.copy(wanted = false, mapOnDash = false) }
        // Salir del modo-mapa y cerrar el enlace se hace en otro hilo.
        val wasMapMode = mapModeActive
        link?.let { l -> thread {
            // The map mode is left only if it was active, and a failure there still lets close()
            // run.
            runCatching { if (wasMapMode) l.stopMapMode() }
            l.close()
        } }
        // The flag is cleared at once, not when the background thread finishes.
        mapModeActive = false
        joiner?.release(); joiner = null; bikeNetwork = null
        BikeConnection.disconnect()
        // While navigating, GPS and the loop stay up for the phone.
        if (engine == null) stopAll()
    }

    /** Abre el enlace con la moto. Sólo tiene sentido cuando `wanted` es true. */
    private fun openLink() {
        if (!_state.value.wanted) return
        if (link?.alive == true) return
        val cfg = BikeConfig.load(app)
        if (cfg == null) {
            // Sin config no hay host ni puerto que usar: se pide el QR y se deja de intentar.
            _state.update { it.copy(wanted = false, connection = "Escanea el QR de tu moto para vincularla") }
            return
        }
        if (Prefs.pcMode(app)) {
            _state.update { it.copy(connection = "Conectando (modo PC)…") }
            // PC mode skips the Wi-Fi join and connects with no specific network.
            thread { tcpConnect(cfg, null) }
            return
        }
        _state.update { it.copy(connection = "Uniéndose a ${cfg.ssid}…") }
        val j = joiner ?: WifiJoiner(app).also { joiner = it }
        j.join(cfg,
            { net ->
                bikeNetwork = net
                thread { tcpConnect(cfg, net) }
            },
            {
                // Clearing the network makes the next retry rejoin through openLink.
                bikeNetwork = null
                _state.update { it.copy(connection = "Wi-Fi de la moto perdido", connected = false) }
            })
    }

    private fun tcpConnect(cfg: BikeConfig, net: Network?) {
        // Another thread may already have connected; this keeps a second link from being opened.
        if (link?.alive == true) return
        val l = BikeLink(cfg.host, cfg.port)
        try {
            l.connect(net)
            l.queryScreen()
            // The link is published only after connect and queryScreen succeed, so a failed
            // attempt never becomes the current link.
            link = l
            l.onClosed = { onLinkClosed() }
            _state.update { it.copy(connection = "Conectado a ${cfg.ssid}", connected = true, message = null) }

            // Aviso de bienvenida en el tablero con el nombre de la licencia.
            // Sin dato de cliente no se avisa nada.
            val who = Activation.customerName(app)?.ifBlank { null }
            if (who != null) runCatching {
                l.notifyPosted(app.packageName, "DashRide", "Licencia de $who")
            }

            // Reentrar en modo-mapa si estaba encendido, o si hay navegación en curso
            // (la ruta se calculó estando sin enlace y debe pintarse ahora que hay).
            if (_state.value.mapOnDash || engine != null) enterMapMode()

            // Datos del equipo, si el firmware los entrega.
            runCatching { l.readDeviceInfo() }.getOrNull()?.let { info ->
                _state.update { it.copy(deviceInfo = info) }
            }
            // Si el espejo ya estaba activo, se vuelve a poner la moto en modo espejo.
            mirror?.let {
                runCatching { l.startMirrorMode() }
                it.requestKeyFrame()
            }

            startVehiclePolling(l)
        } catch (e: Exception) {
            Log.w(TAG, "connect", e)
            _state.update { it.copy(connection = "No conecta: ${e.message}", connected = false) }
            scheduleReconnect()
        }
    }

    private fun startVehiclePolling(l: BikeLink) {
        thread(name = "vehicle-poll", isDaemon = true) {
            // The identity check stops this poller once a newer link replaces this one.
            while (l.alive && link === l) {
                runCatching { l.readVehicle() }.getOrNull()?.let { v ->
                    _state.update { it.copy(vehicle = v) }
                }
                Thread.sleep(1000)
            }
        }
    }

    private fun onLinkClosed() {
        link = null
        mapModeActive = false
        _state.update { it.copy(connection = if (it.wanted) "Reconectando…" else "Desconectado", connected = false) }
        scheduleReconnect()
    }

    /** Un reintento a los 3 s. */
    private fun scheduleReconnect() {
        if (!_state.value.wanted) return
        thread {
            Thread.sleep(3000)
            // Conditions are checked again after the wait, because a disconnect or another
            // connection may have happened meanwhile.
            if (!_state.value.wanted || link?.alive == true) return@thread
            val net = bikeNetwork
            val cfg = BikeConfig.load(app) ?: return@thread
            // In Wi-Fi mode with no network the whole join runs again; otherwise TCP is retried
            // directly.
            if (!Prefs.pcMode(app) && net == null) openLink() else tcpConnect(cfg, net)
        }
    }

    // ── Avisos del teléfono en el tablero ────────────────────────────────────

    /** Reenvía una notificación del teléfono al tablero. */
    fun sendNotification(pkg: String, title: String, text: String): Boolean {
        // True means the notification was queued, not delivered.
        val l = link ?: return false
        // The single-thread executor sends notifications in the order they were posted.
        io.execute { runCatching { l.notifyPosted(pkg, title, text) }
            .onFailure { Log.w(TAG, "notify", it) } }
        return true
    }
    fun removeNotification(pkg: String, title: String, text: String) {
        val l = link ?: return
        io.execute { runCatching { l.notifyRemoved(pkg, title, text) } }
    }

    // ------------------------------------------------------------------
    // Modo mapa en el tablero
    // ------------------------------------------------------------------

    fun setMapOnDash(on: Boolean) {
        _state.update { it.copy(mapOnDash = on) }
        link?.let { l -> thread {
            // While navigating, map mode is entered even when `on` is false; it is left only when
            // neither applies.
            if (on || engine != null) enterMapMode()
            else if (mapModeActive) {runCatching { l.stopMapMode() }; mapModeActive = false }
        } }
    }

    private fun enterMapMode() {
        // Mirroring has priority over map mode.
        if (mirror != null) return
        val l = link ?: return
        if (mapModeActive) return
        // The flag is set only if the dash accepted map mode.
        if (runCatching { l.startMapMode() }.isSuccess) mapModeActive = true
    }

    // ------------------------------------------------------------------
    // Transmisión de pantalla en vivo
    // ------------------------------------------------------------------

    /**
     * Arranca el espejo con una proyección ya concedida por el usuario.
     * Primero sale del modo-mapa, luego pone la moto en modo espejo y arranca el codificador.
     */
    fun startMirror(projection: MediaProjection, densityDpi: Int) {
        val l = link ?: run {
            // The granted projection is stopped since nothing can use it without a link.
            projection.stop()
            msg("Conecta la moto antes de transmitir la pantalla")
            return
        }
        thread {
            if (mapModeActive) {runCatching { l.stopMapMode() }; mapModeActive = false }
            // The sink reads `link` at each call rather than capturing `l`. It sends the slice it is
            // given, with the encoder's size (ScreenMirror encodes 1280x720).
            val m = ScreenMirror(app, projection, densityDpi,
                { bytes, off, len -> link?.sendH264(bytes.copyOfRange(off, off + len), 1280, 720) },
                { onMirrorStopped() })
            // Setting mirror first makes enterMapMode return early while mirroring starts.
            mirror = m
            runCatching { l.startMirrorMode() }
            runCatching { m.start() }
                .onSuccess { _state.update { s -> s.copy(mirroring = true, message = null) } }
                .onFailure {
                    Log.w(TAG, "mirror", it)
                    msg("No se pudo iniciar la transmisión: ${it.message}")
                    m.stop()
                }
        }
    }

    fun stopMirror() {
        mirror?.stop()      // al terminar su onStopped ya vuelve a llamarnos aquí
            ?: onMirrorStopped()
    }

    private fun onMirrorStopped() {
        // This guard makes repeated stop notifications harmless.
        if (mirror == null && !_state.value.mirroring) return
        mirror = null
        BikeService.mirroringActive = false
        _state.update { it.copy(mirroring = false) }
        link?.let { l -> thread {
            runCatching { l.stopMirrorMode() }
            val s = _state.value
            if (s.mapOnDash || engine != null) enterMapMode()
        } }
    }

    private fun msg(text: String?) = _state.update { it.copy(message = text) }

    // ------------------------------------------------------------------
    // Navegación
    // ------------------------------------------------------------------

    fun navigateTo(place: Place) {
        BikeService.start(app)
        startLocation()
        startLoop()
        _state.update { it.copy(destination = place, message = "Calculando ruta…") }
        thread { computeRoute(place) }
    }

    private fun computeRoute(place: Place) {
        val from = pos ?: run { msg("Sin GPS: espera a tener ubicación"); return }
        try {
            // A bearing is passed to the router only above speed 3, preferring the sensor heading
            // to the GPS bearing.
            val b = fix?.let { if (it.speed > 3f) turnSensor?.heading ?: it.bearing else null }
            val route = OsrmRouter.route(from, place.location, b)
            // A reroute is recorded only when an existing engine is being replaced.
            if (engine != null) navCheck?.reroute(b != null)
            engine = NavigationEngine(route, place.location)
            // Resetting the timestamp makes maybeReroute wait 12 s before the first reroute on
            // this route.
            lastReroute = System.currentTimeMillis()
            offRouteSince = 0L
            msg(null)
            thread { enterMapMode() }
        } catch (e: Exception) {
            Log.w(TAG, "route", e)
            msg("No se pudo calcular la ruta: ${e.message}")
        }
    }

    /** Muestra la ruta a un sitio SIN arrancar la navegación. */
    fun previewRoute(place: Place) {
        startPreview()      // el preview pinta el mapa en ESTE teléfono
        _state.update { it.copy(routing = true, previewPlace = place, preview = null, message = null) }
        thread {
            val from = pos
            if (from == null) {
                _state.update { it.copy(routing = false, message = "Esperando tu ubicación GPS…") }
                return@thread
            }
            runCatching { OsrmRouter.route(from, place.location) }
                .onSuccess { r -> _state.update {
                    // The result is applied only if the same place is still being previewed, so a
                    // cancelled or newer preview isn't overwritten.
                    if (it.previewPlace == place) it.copy(routing = false, preview = r) else it
                } }
                .onFailure { e -> _state.update {
                    it.copy(routing = false, message = "No se pudo calcular la ruta: ${e.message}")
                } }
        }
    }

    fun cancelPreview() {
        _state.update { it.copy(previewPlace = null, preview = null, routing = false) }
    }

    /** Arranca la navegación usando la ruta YA calculada por [previewRoute] (sin
     *  segunda llamada a OSRM). */
    fun startNavigation(simulate: Boolean = false,
                        scenario: RouteSimulator.Scenario = RouteSimulator.Scenario.NORMAL) {
        val s = _state.value
        // Without a computed preview this returns without doing anything.
        val route = s.preview ?: return
        val place = s.previewPlace ?: return
        BikeService.start(app)
        startPreview()      // el bucle y el GPS ya habrán arrancado durante el preview
        engine = NavigationEngine(route, place.location)
        lastReroute = System.currentTimeMillis(); offRouteSince = 0L
        _state.update { it.copy(destination = place, previewPlace = null, preview = null, message = null) }
        // An existing sensor is reused and restarted rather than created again.
        turnSensor = (turnSensor ?: TurnSensor(app)).apply { start() }
        if (simulate) {
            // The simulator follows the current engine's route (a reroute replaces it) and its
            // fixes go through the same filter as real ones; NavCheck checks what is drawn.
            navCheck = NavCheck()
            filter.reset()
            simulator = RouteSimulator({ engine?.route }, scenario,
                onHeading = { h -> turnSensor?.simulate(h) },
                onLocation = { loc -> onLocation(loc, simulated = true) }).also { it.start() }
        }
        thread { enterMapMode() }
    }

    fun stopNavigation() {
        navCheck?.let {
            it.summary().also { s -> Log.i("NavCheck", s); navCheck = null }
        }
        // Filter state built from simulated fixes is discarded.
        simulator?.let { it.stop(); simulator = null; filter.reset() }
        turnSensor?.stop()
        engine = null
        _state.update { it.copy(destination = null, nav = null) }
        // Map mode stays on the dash if the user asked for it.
        if (!_state.value.mapOnDash) link?.let { l -> thread {
            runCatching { l.stopMapMode() }; mapModeActive = false
        } }
        if (!_state.value.wanted) stopAll()   // si no hay sesión de moto, cerramos todo
    }

    private fun stopAll() {
        // The loop thread exits at its next check.
        loopRunning = false
        stopLocation()
        BikeService.stop(app)
    }

    // ------------------------------------------------------------------
    // GPS
    // ------------------------------------------------------------------

    @SuppressLint("MissingPermission")
    private fun startLocation() {
        val lm = app.getSystemService(LocationManager::class.java)
        runCatching {
            // Removing first keeps repeated calls from registering the listener twice.
            lm.removeUpdates(locListener)
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { prov ->
                if (lm.isProviderEnabled(prov))
                    // GPS updates every 500 ms and network every 2000 ms, with no minimum
                    // distance.
                    lm.requestLocationUpdates(prov, if (prov == LocationManager.GPS_PROVIDER) 500L else 2000L,
                        0f, locListener, Looper.getMainLooper())
                // A last known location seeds the position only while none is known yet.
                lm.getLastKnownLocation(prov)?.let { if (pos == null) onLocation(it) }   // fix inicial instantáneo
            }
        }.onFailure { msg("Falta permiso de ubicación") }
    }

    private fun stopLocation() {
        runCatching { app.getSystemService(LocationManager::class.java).removeUpdates(locListener) }
    }

    /** Listener del GPS real. */
    private val locListener = LocationListener { onLocation(it) }

    private fun onLocation(loc: Location, simulated: Boolean = false) {
        // While the simulator runs, real GPS readings are dropped and only simulated ones reach
        // the filter.
        simulator?.let { if (!simulated) return }
        // El rumbo y la velocidad del GPS corrigen la deriva del giroscopio.
        if (!simulated && loc.hasBearing() && loc.hasSpeed()) {
            // Only real readings correct the gyroscope; simulated bearings never do.
            turnSensor?.correct(loc.bearing, loc.speed)
        }
        // A rejected reading leaves position and heading unchanged.
        val f = filter.accept(loc) ?: return      // null si el filtro descarta la lectura
        fix = f
        pos = f.pos
        f.bearing?.let { heading = it }
        if (engine == null) shownHeading = heading   // sin guía de ruta, el rumbo es el GPS directo
        // With guidance active, tick publishes the blended heading, so the stored heading is left
        // as it is here.
        _state.update { it.copy(position = f.pos, heading = if (engine == null) heading else it.heading, hasGps = true) }
    }

    // ------------------------------------------------------------------
    // Bucle de navegación + tablero
    // ------------------------------------------------------------------

    @Volatile private var fps = FPS_START

    private fun startLoop() {
        if (loopRunning) return
        loopRunning = true
        thread(name = "dash-loop") {
            var tick = 0
            while (loopRunning) {
                val t0 = System.currentTimeMillis()
                // An exception in one tick is logged and the loop carries on with the next.
                try { tick(tick++) } catch (e: Exception) { Log.w(TAG, "tick", e) }
                val tookMs = System.currentTimeMillis() - t0
                // Con el tablero en modo-mapa el ritmo se adapta partiendo de FPS_START;
                // si no, basta el ritmo fijo de reposo o de navegación.
                fps = if (mapModeActive && link != null) {
                    // After idle or navigation ticks at 2 fps, the rate is lifted back to
                    // FPS_START before adapting, so the budget isn't taken from the idle rate.
                    if (fps < FPS_START) fps = FPS_START
                    adaptFps(tookMs)
                } else (if (engine == null) FPS_IDLE else FPS_START)
                // At 8 fps the frame lasts 125 ms, so a 40 ms tick sleeps 85 ms; a tick longer
                // than the frame doesn't sleep at all.
                val frameMs = 1000L / fps
                val sleep = frameMs - tookMs
                if (sleep > 0) Thread.sleep(sleep)
            }
        }
    }

    /**
     * Re-renderiza el tablero (mapa + barra + aviso de maniobra) a [fps] cuadros/s. Sin
     * enlace no envía nada, pero el mapa sí se ve en el teléfono. Durante un giro el rumbo
     * lo pone TurnSensor.
     */
    private fun tick(n: Int) {
        val f = fix
        val eng = engine
        // Rumbo del giroscopio, si lo hay.
        val ts = turnSensor
        // Despite its name, this holds the TurnSensor heading, not the GPS one.
        val gpsHeading: Float? = if (ts != null) ts.heading else null
        val ns = if (eng != null && f != null) {
            // The engine gets the fix with its bearing replaced by the sensor heading whenever a
            // sensor exists.
            eng.update(if (gpsHeading != null) f.copy(bearing = gpsHeading) else f)
        } else null

        if (ns != null) {
            maybeReroute(ns)
            // Said once, on arriving, so a later message (the simulation's summary) stays shown.
            if (ns.arrived && _state.value.nav?.arrived != true) msg("Has llegado a tu destino")
        }

        // Posición adelantada entre fixes para que el coche avance suave.
        val pred = if (ns != null && eng != null) eng.predict(SystemClock.elapsedRealtime()) else null

        // Posición desde la que se pinta todo. Sin guía de ruta (pero con mapa abierto)
        // también hace falta posición.
        val drawPos: LatLng? = pred?.point ?: (if (ns == null || ns.offRoute) pos else ns.snapped)

        // Durante un giro real manda el giroscopio; si no, la predicción, la ruta o el GPS.
        val turning = gpsHeading != null && turnSensor?.turning == true
        val candidate = when {
        turning -> gpsHeading
        pred != null -> pred.bearing?.toFloat()
        // The route bearing is used only while the fix speed exceeds 1.5, so a stopped vehicle
        // doesn't snap to the route direction.
        ns != null -> if (ns.routeBearing != null && (f?.speed ?: 0f) > 1.5f)
        ns.routeBearing.toFloat() else null
        else -> null
        } ?: heading
        shownHeading = LocationFilter.blendAngle(shownHeading, candidate, if (turning) 0.6f else 0.35f)
        val dh = shownHeading

        // Tamaño del panel de la moto; 800×352 si no hay enlace.
        val l = link
        val dashW = l?.screenWidth ?: 800
        val dashH = l?.screenHeight ?: 352
        val connMsg = if (eng == null && !_state.value.connected) _state.value.connection else null

        val mc = MapSettings.current
        val styleUrl = mc.getStyleUrl()
        // Un mapa vectorial atascado se recrea una vez con el otro modo de dibujo;
        // si vuelve a atascarse, se pasa al mapa de respaldo.
        val vec = vector
        if (vec != null && vec.stalled()) {
            vec.release(); vector = null
            // The counter is never reset, so over the object's lifetime exactly one stall switches
            // the drawing mode (0 < 1), and the second stall disables the vector map for good.
            if (vectorRetries++ < 1) {
                Log.w(TAG, "Mapa vectorial sin arrancar; se recrea con el otro modo de dibujo")
                vectorTexture = !vectorTexture
            } else {
                Log.w(TAG, "El mapa vectorial no arranca en este equipo; se usa el mapa de respaldo")
                vectorDisabled = true        // respaldo definitivo, no reintentar en bucle
            }
        }
        if (vectorDisabled) vector = null
        // Sólo se dibuja si el tablero está en modo-mapa o la vista previa está en pantalla.
        val onScreen = (l != null && mapModeActive) || previewVisible
        val activeVector = if (vectorDisabled || !onScreen) null else vector.let { cur ->
            // El viewport sigue al panel real a doble resolución. Una instancia que ya
            // falló se conserva: recrearla en cada frame no sirve de nada.
            if (cur != null && !(cur.width != dashW * 2 || cur.height != dashH * 2 ||
                    cur.dpi != mc.dpi || cur.styleUrl != styleUrl || cur.failed)
            ) cur else {
                // A failed instance is kept rather than rebuilt every frame; vectorBmp filters it
                // out below, so the fallback map is drawn instead.
                if (cur?.failed == true) return@let cur
                VectorMap(app, dashW * 2, dashH * 2, mc.dpi, styleUrl, vectorTexture).also {
                    // The old instance is released only once the new one exists, and the field is
                    // replaced in the same step.
                    cur?.release(); vector = it
                }
            }
        }
        // No se pinta una textura negra: mientras el primer render no llegue se usa el respaldo.
        val vectorBmp = activeVector?.takeIf { it.ready && !it.failed }?.snapshot()

        // La barra y el siguiente giro cuentan los metros desde la posición adelantada.
        val shown = if (ns != null && pred != null) ns.copy(
        distanceToNext = (ns.distanceToNext - pred.metersAhead).coerceAtLeast(0.0),
        remainingDistance = (ns.remainingDistance - pred.metersAhead).coerceAtLeast(0.0),
        snapped = drawPos!!,
        routeAhead = (if (eng != null) eng.aheadFrom(pred) else null) ?: ns.routeAhead,
        ) else ns
        if (activeVector != null && drawPos != null && !activeVector.failed)
            activeVector.update(drawPos, dh, shown?.routeAhead, ns != null, mc)

        // Verificación del route-engine con el simulador: compara el punto pintado con
        // la posición GPS del coche (`fix.pos`).
        if (simulator != null && eng != null && drawPos != null && f != null) navCheck?.tick(eng, drawPos, f.pos, shown)
        // Al acabar el recorrido, el veredicto a la barra de estado y al log.
        simulator?.let { if (it.finished) navCheck?.let { c -> msg(c.summary()); Log.i("NavCheck", c.summary()); navCheck = null } }

        // Nothing is rendered unless the dash is in map mode or the phone preview is visible.
        val frame = if (onScreen)
            renderer.render(dashW, dashH, drawPos, dh, shown, connMsg, vectorBmp, activeVector?.markerPoint) else null

        // Envío del frame como JPEG a la moto.
        if (frame != null && l != null && mapModeActive) {
            val bos = ByteArrayOutputStream(32 * 1024)
            frame.compress(Bitmap.CompressFormat.JPEG, 60, bos)
            try {
                val t = System.currentTimeMillis()
                val sent = bos.toByteArray()
                l.sendImage(sent)
                metrics.add(bos.size(), System.currentTimeMillis() - t)
            } catch (e: Exception) { Log.w(TAG, "sendImage", e); l.close() }
        }

        // El frame del tablero se publica a la UI sólo en los ticks pares.
        _state.update { it.copy(
        nav = shown, shownPosition = if (ns != null) drawPos else null,
        heading = if (ns != null) dh else it.heading,
        dashFrame = if (n % 2 == 0 && frame != null) frame else it.dashFrame) }
    }

    /** Ritmo asimétrico: baja uno en cuanto hay tres frames tarde y sube uno sólo
     *  tras una ventana de unos 5 s sin retrasos, con margen de CPU y de canal. */
    private fun adaptFps(tookMs: Long): Int {
        // The budget comes from the current rate, e.g. 125 ms at 8 fps.
        val frameBudget = 1000L / fps
        metrics.tick(tookMs, frameBudget)
        var f = fps
        // Three late frames drop the rate by one at once, unless it is already at FPS_MIN.
        if (metrics.overruns >= 3 && f > FPS_MIN) {           // la CPU no aguanta: baja ya
            f--; metrics.resetWindow()
        } else if (metrics.window >= f * 5 && metrics.overruns == 0 &&
            metrics.avgTick() < frameBudget * 0.6 &&
            metrics.avgKb() < 45 && f < FPS_MAX) {            // ni un retraso en la ventana y el canal va sobrado: sube
            f++; metrics.resetWindow()
        } else if (metrics.window >= f * 5) {
            // A full window with no margin only restarts the count and keeps the rate.
            metrics.resetWindow()                              // ventana sin retrasos pero justa de margen: se queda
        }
        metrics.maybeLog(f, vector?.rendered ?: 0)
        return f
    }

    /** Recalcula la ruta si nos alejamos > 3 s seguidos (no por un bache de GPS). */
    private fun maybeReroute(s: NavState) {
        val now = System.currentTimeMillis()
        // Coming back on route restarts the off-route timer.
        if (!s.offRoute) { offRouteSince = 0; return }
        if (offRouteSince == 0L) offRouteSince = now
        val place = _state.value.destination ?: return
        // Rerouting needs more than 3 s continuously off route and more than 12 s since the last
        // route, e.g. off route at t=0 gives a reroute after t=3 s, and the next no earlier than
        // 12 s later.
        if (now - offRouteSince > 3000 && now - lastReroute > 12000) {
            // The timestamp is set before the thread starts, so the following ticks don't launch
            // overlapping route requests.
            lastReroute = now
            thread { computeRoute(place) }
        }
    }
}
