/*
 * Runs the driving tab: a MapLibre map, a place search box with suggestions, and the route banner,
 * bar and preview sheet, all repainted by render from the shared BikeState. onCreate must run
 * first. It requests the map asynchronously, and once a style loads, onStyle adds the route,
 * destination and position sources and layers, then forces a render. Until both map and style
 * exist, render updates only the plain views and returns before touching the map. Many fields
 * cache the last value sent to the map, so repeated renders skip redundant source updates and
 * camera moves, and the host forwards Android lifecycle calls to the map view through the methods
 * at the end.
 */
package com.fenvanor.dashride.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fenvanor.dashride.BikeConfig
import com.fenvanor.dashride.R
import com.fenvanor.dashride.databinding.ScreenDriveBinding
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.link.BikeState
import com.fenvanor.dashride.nav.Geocoder
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Maneuver
import com.fenvanor.dashride.nav.Place
import com.fenvanor.dashride.nav.Recents
import com.fenvanor.dashride.nav.RouteSimulator
import com.fenvanor.dashride.render.DashRenderer
import com.fenvanor.dashride.render.GoogleStyle
import com.fenvanor.dashride.render.MapSettings
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng as MapLatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Compares text content, so a repaint with an equal string leaves the view untouched.
 */
private fun TextView.setIfChanged(value: CharSequence) {
    if (text?.toString() != value.toString()) text = value
}

/**
 * Pantalla de conducción: mapa + buscador + banner/sheet de ruta. El estado (moto, conexión,
 * navegación) vive en [Bike]; esta clase lo pinta sobre el mapa y traduce los toques a acciones.
 */
class DriveScreen(
    private val activity: MainActivity,
    private val b: ScreenDriveBinding,
    private val onNavigating: (Boolean) -> Unit,
    private val openBike: () -> Unit,
    private val openSettings: () -> Unit,
    private val scanQr: () -> Unit
) {

    /**
     * Null until getMapAsync delivers the map. style stays null until its load finishes, and
     * render and placeMe return early while either is missing.
     */
    private var map: MapLibreMap? = null
    private var style: Style? = null

    private val adapter = PlaceAdapter { pick(it) }
    /**
     * The pending debounced geocoder request, cancelled whenever a new query arrives.
     */
    private var searchJob: Job? = null
    /**
     * Set only inside setSearchText, so text changes made in code do not start a search.
     */
    private var ignoreText = false
    private var follow = true            // seguir la posición (cámara)
    /**
     * Outside navigation, only the first position fix centres the camera without a forced render.
     */
    private var firstFix = true
    private val clock = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * The destination last sent to the destination source. onStyle clears it, so a freshly loaded
     * style receives it again.
     */
    private var lastDest: LatLng? = null

    // marcador de la moto: halo en el mapa + flecha como vista superpuesta
    private var meView: ImageView? = null
    /**
     * Latest position and heading for the overlay arrow. They are kept as fields because placeMe
     * also runs from camera listeners, which have no state at hand.
     */
    private var mePos: LatLng? = null
    private var meHeading: Float = 0f

    // últimos valores aplicados, para no repetir trabajo en cada render
    private var appliedDark: Boolean? = null
    /**
     * The 3D-buildings and POI flags last applied. It is reset on style load and on a dark-mode
     * switch, so the detail is applied again.
     */
    private var appliedDetail: Pair<Boolean, Boolean>? = null
    private var lastMePos: LatLng? = null
    /**
     * Resource ids are never 0, so the first render always tints both dots.
     */
    private var lastDotColor = 0
    /**
     * The camera target last eased to, compared by value. A change in heading or settings also
     * moves the camera, and null forces the next navigation camera update.
     */
    private var lastCamTarget: Triple<LatLng, Float, MapSettings>? = null
    private var lastCamAt = 0L

    /** Duración del paso de cámara: el tiempo desde el anterior (250 ms el primero), entre 80 y 1000 ms. */
    private fun camStep(): Int {
        // Example: renders 400 ms apart give a 420 ms ease, slightly longer than the gap. Renders
        // 50 ms apart clamp to 80 ms.
        val now = SystemClock.uptimeMillis()
        val dt = if (lastCamAt == 0L) 250L else now - lastCamAt
        lastCamAt = now
        return (dt * 1.05).toInt().coerceIn(80, 1000)
    }

    fun onCreate(saved: Bundle?) {
        b.map.onCreate(saved)
        // Caps the map view's frame rate at 30.
        b.map.setMaximumFps(30)
        // ajustes nuevos (modo, 3D, POIs…) → repintar ya
        MapSettings.onChanged = { b.map.post { render(Bike.state.value) } }

        // The map arrives later in this callback, so every map listener is registered inside it.
        b.map.getMapAsync { m ->
            map = m
            m.uiSettings.isCompassEnabled = false
            m.uiSettings.isAttributionEnabled = false
            m.uiSettings.setLogoEnabled(false)
            m.setMinZoomPreference(3.0)
            // The style loads asynchronously, and onStyle runs once it is ready.
            m.setStyle(Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty")) { s -> onStyle(s) }
            // Both listeners keep the overlay arrow on its projected point while the camera
            // animates and after it settles.
            m.addOnCameraMoveListener { placeMe() }
            m.addOnCameraIdleListener { placeMe() }
            // gesto manual (REASON_API_GESTURE = 1): suelta el seguimiento y muestra el botón de recentrar
            m.addOnCameraMoveStartedListener { reason ->
                if (reason == 1) { follow = false; b.recenter.show() }
            }
            // pulsación larga = destino sin teclear: muestra la vista previa de la ruta
            m.addOnMapLongClickListener { p ->
                if (!navigating) {
                    hideKeyboard()
                    // pick hides the suggestions, stores the place in recents and asks Bike for a
                    // route preview.
                    pick(Place("Punto en el mapa", LatLng(p.latitude, p.longitude)))
                }
                true
            }
        }
        // The clear button's visibility updates even for text set in code. ignoreText blocks only
        // the search.
        b.searchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(e: Editable?) {
                val t = e?.toString()?.trim().orEmpty()
                b.searchClear.visibility = if (t.isEmpty()) View.GONE else View.VISIBLE
                if (ignoreText) return
                search(t, debounceMs = 250)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
        })
        // IME_ACTION_UNSPECIFIED covers a plain Enter key. Either action searches at once, with no
        // debounce.
        b.searchInput.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_UNSPECIFIED || id == EditorInfo.IME_ACTION_SEARCH) {
                search(b.searchInput.text.toString().trim(), debounceMs = 0)
                true
            } else false
        }
        // Focus with empty text lists recents. The click listener covers a field that already has
        // focus.
        b.searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && b.searchInput.text.isNullOrBlank()) showRecents()
        }
        b.searchInput.setOnClickListener { if (b.searchInput.text.isNullOrBlank()) showRecents() }
        // setSearchText suppresses the search path, so the suggestions card has to be hidden here
        // explicitly.
        b.searchClear.setOnClickListener {
            setSearchText("")
            Bike.cancelPreview()
            b.suggestionsCard.visibility = View.GONE
        }

        b.suggestions.layoutManager = LinearLayoutManager(activity)
        b.suggestions.adapter = adapter

        b.bikeChip.setOnClickListener { openBike() }
        // Reads the stored pairing at tap time, so a bike paired meanwhile connects directly.
        b.bikeBarConnect.setOnClickListener {
            // sin moto emparejada → escanear su QR
            if (BikeConfig.load(activity) == null) scanQr() else Bike.connect()
        }
        // Clearing lastCamTarget and forcing a render guarantees a camera move even if the
        // position has not changed since the user panned away.
        b.recenter.setOnClickListener {
            follow = true; lastCamTarget = null; b.recenter.hide(); render(Bike.state.value, force = true)
        }
        b.previewClose.setOnClickListener { Bike.cancelPreview(); setSearchText("") }
        // follow is set before navigation starts, so the first navigation render tracks the bike.
        b.previewStart.setOnClickListener { follow = true; Bike.startNavigation() }
        b.navExit.setOnClickListener { Bike.stopNavigation() }
        b.navSettings.setOnClickListener { openSettings() }
        // recorrido simulado de prueba: al llegar abre el resumen igual que un viaje real
        b.navSimulate.setOnLongClickListener {
            // Dialog item i indexes Scenario.values(), so the item order must match the enum's
            // declaration order.
            val scenarios = RouteSimulator.Scenario.values()
            MaterialAlertDialogBuilder(activity)
                .setTitle("Recorrido simulado")
                .setItems(
                    arrayOf<CharSequence>(
                        "Normal · GPS con error y saltos",
                        "Curvas realistas · rumbo del GPS retrasado + giroscopio",
                        "Desvío · se salta el 2.º giro y debe recalcular"
                    )
                ) { _, i ->
                    follow = true
                    Bike.startNavigation(true, scenarios[i])
                    Toast.makeText(activity, "Prueba: ${scenarios[i].label}. " +
                        "Al llegar verás el resumen.", Toast.LENGTH_LONG).show()
                }.show()
            // Returning true consumes the long press.
            true
        }
        // Starts hidden because follow starts true.
        b.recenter.hide()
    }

    private fun onStyle(s: Style) {
        // A new style has fresh, empty sources, so every cache of what was sent to them is
        // cleared, and the next render sends the route, destination and position again.
        lastRoutePts = null; lastMePos = null; lastDest = null; appliedDetail = null
        MapSettings.applyLean(s)
        style = s
        s.addImage(ME_ICON, meArrow())
        s.addSource(GeoJsonSource(SRC_ROUTE))
        s.addSource(GeoJsonSource(SRC_DEST))
        s.addSource(GeoJsonSource(SRC_ME))
        // Layers draw in insertion order: the wide casing goes under the narrower route line to
        // give an outlined route, then the destination dot, then the position halo.
        s.addLayer(
            LineLayer("app-route-casing", SRC_ROUTE).withProperties(
                PropertyFactory.lineColor(Color.rgb(25, 103, 210)), PropertyFactory.lineWidth(11f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
            )
        )
        s.addLayer(
            LineLayer("app-route", SRC_ROUTE).withProperties(
                PropertyFactory.lineColor(Color.rgb(66, 133, 244)), PropertyFactory.lineWidth(7f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
            )
        )
        s.addLayer(
            CircleLayer("app-dest", SRC_DEST).withProperties(
                PropertyFactory.circleRadius(9f), PropertyFactory.circleColor(Color.rgb(234, 67, 53)),
                PropertyFactory.circleStrokeColor(Color.WHITE), PropertyFactory.circleStrokeWidth(3f)
            )
        )
        // marcador = halo pegado al suelo del mapa; flecha = vista superpuesta
        s.addLayer(
            CircleLayer("app-me-halo", SRC_ME).withProperties(
                PropertyFactory.circleRadius(24f), PropertyFactory.circleColor(Color.argb(50, 26, 115, 232)),
                PropertyFactory.circlePitchAlignment(Property.CIRCLE_PITCH_ALIGNMENT_MAP)
            )
        )
        // The overlay arrow is created once, and later style loads reuse it.
        if (meView == null) {
            // 36 dp converted to pixels for the arrow view's size.
            val px = (36 * activity.resources.displayMetrics.density).toInt()
            // Inserted right after the map in its parent, so it draws above the map but below the
            // siblings added after it.
            meView = ImageView(activity).apply {
                setImageBitmap(meArrow()); visibility = View.GONE
                (b.map.parent as ViewGroup).let { p ->
                    p.addView(this, p.indexOfChild(b.map) + 1, FrameLayout.LayoutParams(px, px))
                }
            }
        }
        // Forced, so the camera centres on the current position as soon as the style is ready.
        render(Bike.state.value, force = true)
    }

    /** flechita de navegación (azul con borde blanco) apuntando arriba, para rotarla con el rumbo. */
    private fun meArrow(): Bitmap {
        // A 72×72 px arrow: tip at (36, 6), rear corners at (60, 62) and (12, 62), and the inner
        // notch at (36, 48).
        val s = 72
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val path = Path().apply {
            moveTo(s / 2f, 6f); lineTo(s - 12f, s - 10f); lineTo(s / 2f, s - 24f); lineTo(12f, s - 10f); close()
        }
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 9f; strokeJoin = Paint.Join.ROUND
        }
        // The stroke is drawn first and the fill over it, so only the outer half of the 9 px
        // stroke stays visible as a white border.
        c.drawPath(path, stroke)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(26, 115, 232) }
        c.drawPath(path, fill)
        return bmp
    }

    /** Repinta la UI desde el estado [s]. */
    fun render(s: BikeState, force: Boolean = false) {
        val dotColor = when {
            s.connected -> R.color.success
            s.wanted -> R.color.warning
            else -> R.color.muted
        }
        // Tints both dots only when the colour resource changes.
        if (dotColor != lastDotColor) {
            lastDotColor = dotColor
            b.bikeDot.backgroundTintList = ContextCompat.getColorStateList(activity, dotColor)
            b.bikeBarDot.backgroundTintList = ContextCompat.getColorStateList(activity, dotColor)
        }

        // ── navegación / preview ──
        val nav = navigating != (s.destination != null)
        navigating = s.destination != null
        if (nav) {
            follow = true; b.recenter.hide()
            onNavigating(navigating)
            if (navigating) hideKeyboard()
        }
        val preview = s.preview
        // A preview counts only while not navigating.
        val previewing = !navigating && s.previewPlace != null
        b.searchCard.visibility = if (navigating) View.GONE else View.VISIBLE
        if (navigating || previewing) b.suggestionsCard.visibility = View.GONE
        b.navBanner.visibility = if (navigating) View.VISIBLE else View.GONE
        b.navBar.visibility = if (navigating) View.VISIBLE else View.GONE
        b.previewSheet.visibility = if (previewing) View.VISIBLE else View.GONE
        // franja de moto: solo cuando no hay nada más arriba
        b.bikeBar.visibility =
            if (s.connected || navigating || previewing || b.suggestionsCard.visibility == View.VISIBLE) View.GONE
            else View.VISIBLE
        // The pairing is read from storage on every render.
        val hasLink = BikeConfig.load(activity) != null
        b.bikeBarText.setIfChanged(
            when {
                !hasLink -> "Vincula tu moto con su QR"
                // While a connection is wanted, the bar shows the link's own status text.
                s.wanted -> s.connection
                else -> "Moto desconectada"
            }
        )
        b.bikeBarConnect.setIfChanged(if (hasLink) "Conectar" else "Escanear QR")
        // The connect button is hidden while a connection is wanted.
        b.bikeBarConnect.visibility = if (s.wanted) View.GONE else View.VISIBLE
        b.routing.visibility = if (s.routing) View.VISIBLE else View.GONE
        b.rerouting.visibility = if (navigating && s.nav?.offRoute == true) View.VISIBLE else View.GONE

        s.nav?.let { ns ->
            val mv = ns.next
            // Arrival means either flagged arrived or a next maneuver of ARRIVE less than 30 away,
            // in distanceToNext's units. At 25 away the banner already says "Has llegado".
            val before = ns.arrived || (mv?.maneuver == Maneuver.ARRIVE && ns.distanceToNext < 30)
            // Falls back to STRAIGHT and exit 0 when there is no next maneuver.
            b.navIcon.set(mv?.maneuver ?: Maneuver.STRAIGHT, mv?.roundaboutExit ?: 0, before)
            b.navDistance.setIfChanged(if (before) "Has llegado" else DashRenderer.formatDistance(ns.distanceToNext))
            b.navStreet.setIfChanged(
                if (before) s.destination?.name?.substringBefore(',').orEmpty()
                else mv?.name?.ifBlank { DashRenderer.describe(mv.maneuver) }.orEmpty()
            )
            b.navEta.setIfChanged(DashRenderer.formatDuration(ns.remainingTime))
            // remainingTime is in seconds. At 14:05 with 600 s left, the text shows llegada 14:15.
            val arrival = clock.format(Date(System.currentTimeMillis() + (ns.remainingTime * 1000).toLong()))
            b.navRemaining.setIfChanged("${DashRenderer.formatDistance(ns.remainingDistance)} · llegada $arrival")
        }

        if (previewing) {
            // previewing already requires previewPlace to be non-null.
            val p = s.previewPlace!!
            // Splits at the first comma: "Calle Mayor 3, Madrid" gives the title "Calle Mayor 3"
            // and the address "Madrid". Without a comma the address is empty.
            b.previewName.setIfChanged(p.name.substringBefore(','))
            b.previewAddress.setIfChanged(p.name.substringAfter(',', "").trim())
            b.previewTime.setIfChanged(
                preview?.let { DashRenderer.formatDuration(it.duration) } ?: "Calculando ruta…"
            )
            b.previewInfo.setIfChanged(preview?.let {
                "${DashRenderer.formatDistance(it.distance)} · llegada ${
                    clock.format(Date(System.currentTimeMillis() + (it.duration * 1000).toLong()))
                }"
            } ?: "")
            // Start is enabled only once the preview route has arrived.
            b.previewStart.isEnabled = preview != null
        }

        // ── mapa ──
        val s0 = style ?: return
        // Everything below needs both map and style. Before that, the view updates above still
        // apply.
        val m = map ?: return
        // estilo y detalle solo se aplican cuando cambian
        val ms = MapSettings.current
        val dark = ms.isDark()
        // Starts null, so the first render always applies a style.
        if (appliedDark != dark) {
            appliedDark = dark
            GoogleStyle.apply(s0, dark)
            appliedDetail = null    // el detalle se re-sincroniza con el cambio de estilo
        }
        val detail = ms.buildings3d to ms.pois
        if (detail != appliedDetail) {
            appliedDetail = detail
            MapSettings.applyDetail(s0, ms)
        }
        // navegando se muestra la posición mostrada; si no hay, la posición
        val pos = (if (navigating) s.shownPosition else null) ?: s.position

        // ── moto del usuario (icono) ──
        mePos = pos; meHeading = s.heading
        // Runs on every render, so the arrow follows heading changes even when the position is
        // unchanged.
        placeMe()
        // The halo source is updated only when the position changes. A null position sends an
        // empty collection, which removes the halo.
        if (pos != lastMePos) {
            lastMePos = pos
            (s0.getSource(SRC_ME) as? GeoJsonSource)?.setGeoJson(
                json(pos?.let { Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)) })
            )
        }

        // ── ruta ──
        val remaining = when {
            // While navigating, only the route still ahead is drawn. In preview, the whole route
            // is drawn.
            navigating -> s.nav?.routeAhead
            previewing -> preview?.points
            else -> null
        }
        // clave barata del trazado: tamaño, último punto y primer punto redondeado
        val probe = remaining?.let { listOf(it.size, it.lastOrNull(), it.firstOrNull()?.let { p ->
            (p.lat * 5e4).roundToLong() to (p.lon * 5e4).roundToLong() }) }
        // The key's first point is quantised to 1/50000 degree, so tiny shifts of the start do not
        // resend the line. A change in point count or in the last point does resend it.
        if (probe != lastRoutePts) {
            lastRoutePts = probe
            (s0.getSource(SRC_ROUTE) as? GeoJsonSource)?.setGeoJson(json(
                remaining?.takeIf { it.size >= 2 }?.let {
                    Feature.fromGeometry(LineString.fromLngLats(it.map { p -> Point.fromLngLat(p.lon, p.lat) }))
                }
            ))
        }
        // The navigation destination takes precedence over the preview place.
        val dest = s.destination?.location ?: s.previewPlace?.location
        if (dest != lastDest) {
            lastDest = dest
            (s0.getSource(SRC_DEST) as? GeoJsonSource)?.setGeoJson(
                json(dest?.let { Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)) })
            )
        }

        // ── cámara ──
        val dp = activity.resources.displayMetrics.density
        // solo se mueve la cámara si cambian posición, rumbo o ajustes
        if (navigating && follow && pos != null && Triple(pos, s.heading, ms) != lastCamTarget) {
            // The settings are part of the key, so changing zoom or tilt moves the camera even at
            // the same position.
            lastCamTarget = Triple(pos, s.heading, ms)
            // padding arriba: la moto queda en la parte baja de la vista
            val vh = b.map.height.toDouble()
            // false turns off the easing curve, so back-to-back steps run at constant speed.
            m.easeCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(MapLatLng(pos.lat, pos.lon))
                        .zoom(ms.zoom.toDouble()).bearing(s.heading.toDouble()).tilt(ms.tilt.toDouble())
                        .padding(0.0, vh * NAV_TOP_PAD, 0.0, 0.0).build()
                ), camStep(), false
            )
        } else if (previewing && preview != null && fittedPreview !== preview && preview.points.size >= 2) {
            // The identity check fits each new preview object once. pick clears fittedPreview, so
            // picking again refits.
            fittedPreview = preview
            val bb = LatLngBounds.Builder()
            preview.points.forEach { p -> bb.include(MapLatLng(p.lat, p.lon)) }
            // Padding in pixels, in left, top, right, bottom order.
            val pad = intArrayOf((48 * dp).toInt(), (110 * dp).toInt(), (48 * dp).toInt(), (290 * dp).toInt())
            m.getCameraForLatLngBounds(bb.build(), pad, 0.0, 0.0)?.let {
                m.easeCamera(CameraUpdateFactory.newCameraPosition(it), 800)
            }
            // Fitting the preview leaves follow mode, so the recenter button appears.
            follow = false; b.recenter.show()
        } else if (!navigating && !previewing && pos != null && follow && (firstFix || force)) {
            // Cleared even on a forced render. The 1 ms duration makes the first fix effectively a
            // jump, and forced renders animate for 600 ms.
            firstFix = false
            m.easeCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder().target(MapLatLng(pos.lat, pos.lon))
                        .zoom(15.5).bearing(0.0).tilt(0.0)
                        .padding(0.0, 0.0, 0.0, 0.0).build()
                ), if (force) 600 else 1
            )
        }
    }

    /** Coloca la flechita de la moto sobre el mapa orientada según el rumbo. */
    private fun placeMe() {
        val v = meView ?: return
        val m = map ?: return
        // With no position the arrow is hidden.
        val p = mePos ?: run { v.visibility = View.GONE; return }
        // navegando y siguiendo la moto → clavada abajo en el centro; si no, se proyecta donde corresponde
        val onScreen = !(navigating && follow)
        val sx = if (onScreen) m.projection.toScreenLocation(MapLatLng(p.lat, p.lon)).x else b.map.width / 2f
        val sy = if (onScreen) m.projection.toScreenLocation(MapLatLng(p.lat, p.lon)).y else b.map.height * 0.725f
        // The map's offset within the parent is added, and half the view size is subtracted, so
        // the arrow is centred on the point.
        v.translationX = b.map.left + sx - v.width / 2f
        v.translationY = b.map.top + sy - v.height / 2f
        // Example: heading 90 under a map bearing of 90 gives 0, so the arrow points straight up.
        v.rotation = meHeading - m.cameraPosition.bearing.toFloat()   // flecha: relativa al norte del mapa
        v.rotationX = m.cameraPosition.tilt.toFloat() * 0.8f          // se tumba con la cámara
        v.visibility = View.VISIBLE
    }

    /**
     * A null feature gives an empty FeatureCollection, which clears the source.
     */
    private fun json(f: Feature?): String = FeatureCollection.fromFeatures(listOfNotNull(f)).toJson()

    // ── búsqueda / destino ──

    // preview ya encuadrado por la cámara
    private var fittedPreview: Any? = null

    /**
     * Holds the probe list built in render, or null when no route is drawn.
     */
    private var lastRoutePts: Any? = null    // clave del trazado ya enviado al mapa

    /**
     * Updated only in render. placeMe, showPlaces, showRecents and the long-press listener read
     * it.
     */
    private var navigating = false

    private fun search(q: String, debounceMs: Long) {
        searchJob?.cancel()
        // Queries shorter than 3 characters never reach the geocoder.
        if (q.length < 3) {
            // texto vacío con el foco puesto → vuelven los recientes
            if (q.isEmpty() && b.searchInput.hasFocus()) showRecents()
            else b.suggestionsCard.visibility = View.GONE
            return
        }
        val near = Bike.state.value.position
        // A cached result is shown at once, with no debounce or coroutine.
        Geocoder.cached(q, near)?.let { showPlaces(it, near); return }
        // Runs in the activity's lifecycle scope. A newer query cancels it during the delay,
        // before any request is made.
        searchJob = activity.lifecycleScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            // Failures thrown by Geocoder.search are caught and dropped, leaving the previous
            // suggestions in place. Results switch to the main thread before touching views.
            runCatching {
                Geocoder.search(q, near) { r -> withContext(Dispatchers.Main) { showPlaces(r, near) } }
            }
        }
    }

    /** Pinta la lista de destinos/recientes. */
    private fun showPlaces(res: List<Place>, near: LatLng?) {
        // Shows at most 7 entries. near goes to the adapter along with the list.
        adapter.submit(res.take(7), near)
        // Stays hidden while navigating, even if results arrive late.
        b.suggestionsCard.visibility = if (res.isNotEmpty() && !navigating) View.VISIBLE else View.GONE
        if (res.isNotEmpty()) b.bikeBar.visibility = View.GONE
    }

    /** Al enfocar el buscador sin texto: lista los destinos recientes en vez de dejarlo vacío. */
    private fun showRecents() {
        if (navigating) return
        val recents = Recents.load(activity)
        if (recents.isNotEmpty()) showPlaces(recents, Bike.state.value.position)
    }

    private fun pick(p: Place) {
        hideKeyboard()
        b.suggestionsCard.visibility = View.GONE
        // Only the part before the first comma goes into the box. setSearchText keeps this from
        // starting a new search.
        setSearchText(p.name.substringBefore(','))
        // Reset so the new preview gets fitted by render.
        fittedPreview = null
        Recents.add(activity, p)
        Bike.previewRoute(p)
    }

    private fun setSearchText(t: String) {
        // TextWatcher callbacks run synchronously inside setText, so the flag covers them.
        ignoreText = true
        b.searchInput.setText(t); b.searchInput.setSelection(t.length)
        ignoreText = false
    }

    private fun hideKeyboard() {
        b.searchInput.clearFocus()
        activity.getSystemService(InputMethodManager::class.java)
            .hideSoftInputFromWindow(b.searchInput.windowToken, 0)
    }

    // ── ciclo de vida ──
    fun onStart() = b.map.onStart()

    fun onResume() = b.map.onResume()

    fun onPause() = b.map.onPause()

    fun onStop() = b.map.onStop()
    /**
     * Clearing the callback stops settings changes from posting renders to a destroyed map view.
     */
    fun onDestroy() {
        MapSettings.onChanged = null
        b.map.onDestroy()
    }
    fun onLowMemory() = b.map.onLowMemory()
    fun onSaveInstanceState(out: Bundle) = b.map.onSaveInstanceState(out)

    /**
     * Source and image ids shared between onStyle and render.
     */
    companion object {
        private const val ME_ICON = "app-me-icon"
        private const val SRC_ROUTE = "app-route-src"
        private const val SRC_DEST = "app-dest-src"
        private const val SRC_ME = "app-me-src"

        /** Fracción de la altura del mapa usada como padding superior al navegar. */
        private const val NAV_TOP_PAD = 0.45

    }
}
