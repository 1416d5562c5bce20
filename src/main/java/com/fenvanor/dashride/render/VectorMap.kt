/*
 * Renders a MapLibre vector map off-screen and hands out its frames as bitmaps. A Presentation
 * hosting a MapView is shown on a VirtualDisplay that draws into an ImageReader. The reader's
 * images arrive on a background grab thread, which keeps only the newest one and copies it to a
 * bitmap once `snapshot` asks for a frame. `update` moves the camera, redraws the route line and
 * recomputes the car marker's pixel position. All map and style work is posted to the main thread,
 * which stays usable only after `loadStyle` sets `ready`.
 */
package com.fenvanor.dashride.render

import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PointF
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.fenvanor.dashride.nav.LatLng
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Mapa vectorial 3D (MapLibre) pintado en un VirtualDisplay y capturado mediante ImageReader.
 */
class VectorMap(
    ctx: Context,
    val width: Int,
    val height: Int,
    val dpi: Int,
    val styleUrl: String,
    val textureMode: Boolean = true,
) {
    private val app = ctx.applicationContext
    private val main = Handler(Looper.getMainLooper())

    /**
     * Throttle flag shared by the grab thread and `snapshot`: a held image is only copied while
     * this is true, and a successful copy clears it.
     */
    @Volatile private var wantFrame = true
    private val grabHandler: Handler

    // Reader que captura los fotogramas
    private val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
    /**
     * Thread on which the reader listener, `copyHeld` and the final reader close all run, so they
     * never overlap.
     */
    private val grabThread = HandlerThread("dash-map-grab").apply { start() }

    private var display: VirtualDisplay? = null
    private var presentation: Presentation? = null
    private var mapView: MapView? = null
    private var map: MapLibreMap? = null
    private var style: Style? = null
    /**
     * Newest image taken from the reader; the previous one is closed before this is replaced.
     */
    private var held: android.media.Image? = null

    // Buffer de trabajo reutilizado (ancho de fila con padding).
    private var grabBuf: Bitmap? = null
    /**
     * Runs on the grab thread and may copy the same held image more than once, for example when
     * `snapshot` asks again and no new image has arrived.
     */
    private fun copyHeld() {
        val img = held ?: return
        runCatching {
            val plane = img.planes[0]
            // Rows may be padded, so the work bitmap takes the padded width. For example, a
            // 500-pixel-wide image with rowStride 2048 and pixelStride 4 gives w = 512.
            val w = plane.rowStride / plane.pixelStride
            var work = grabBuf
            if (work == null || work.width != w || work.height != img.height) {
                work = Bitmap.createBitmap(w, img.height, Bitmap.Config.ARGB_8888)
                grabBuf = work
            }
            // Rewinds the buffer so that a second copy of the same image starts at its beginning
            // rather than at the position left by the first copy.
            plane.buffer.rewind()
            work.copyPixelsFromBuffer(plane.buffer)
            if (frames++ % 200 == 0) Log.i(TAG, "Fotograma ${frames} del mapa vectorial")
            // Crops the padded columns back off, so the frame has the image's real size (500 of
            // the 512 in the example).
            lastFrame = Bitmap.createBitmap(work, 0, 0, img.width, img.height)
            // Cleared only on success; if the copy throws, the flag stays set and the next image
            // is tried.
            wantFrame = false
        }
    }

    @Volatile private var lastFrame: Bitmap? = null
    @Volatile var rendered = 0               // fotogramas de MapLibre entregados al reader
    private var frames = 0                   // fotogramas ya copiados
    @Volatile var failed = false
        private set
    val createdAt = System.currentTimeMillis()

    // Marcador del coche: posición en píxeles dentro de la imagen.
    @Volatile var markerPoint: android.graphics.PointF = android.graphics.PointF(width * 0.5f, height * 0.72f)
        private set
    @Volatile var ready = false
        private set

    init {
        grabHandler = Handler(grabThread.looper)
        // acquireLatestImage skips older queued images. Closing the previous `held` image first
        // keeps no more than the reader's two images open.
        reader.setOnImageAvailableListener({ r ->
            val img = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
            rendered++
            held?.close(); held = img                 // siempre el MÁS RECIENTE
            if (wantFrame) copyHeld()                 // solo copia al volcar (throttle)
        }, grabHandler)
        // The virtual display, Presentation and MapView are created on the main thread. Any
        // failure marks the instance `failed` instead of throwing.
        main.post {
            runCatching {
            Log.i(TAG, "Creando mapa vectorial ${width}x$height (textureMode=$textureMode)")
            val dm = app.getSystemService(DisplayManager::class.java)
            val vd = dm.createVirtualDisplay(
                "dashride-map", width, height, dpi, reader.surface,
                0,
            )
            display = vd
            // Presentation propia sobre el VirtualDisplay que aloja el MapView.
            val pres = Presentation(app, vd.display)
            // The Presentation window must not take focus or touches away from the app's real UI.
            pres.window?.addFlags(
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            val opts = MapLibreMapOptions.createFromAttributes(app).textureMode(textureMode)
            val view = MapView(pres.context, opts
                .attributionEnabled(false).logoEnabled(false).compassEnabled(false))
            pres.setContentView(view)
            pres.show()
            val hw = pres.window?.attributes?.let { (it.flags and android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0 } ?: true
            Log.i(TAG, "Presentación mostrada en ${vd.display.displayId}, hw=$hw")
            // No Activity drives this MapView, so its lifecycle is started by hand here and ended
            // in `release`.
            view.onCreate(null); view.onStart(); view.onResume()
            presentation = pres
            mapView = view
            view.addOnDidFailLoadingMapListener { msg ->
                Log.w(TAG, "Fallo al cargar el estilo ($msg); reintento en ${RETRY_MS / 1000} s")
                // Retries the style load every RETRY_MS for as long as loads keep failing.
                // `loadStyle` returns at once if a retry comes after success.
                main.postDelayed({ map?.let { loadStyle(it) } }, RETRY_MS)
            }
            view.getMapAsync { m ->
                map = m
                Log.i(TAG, "Mapa creado ${width}x$height dpi=$dpi, cargando estilo $styleUrl")
                m.uiSettings.setAllGesturesEnabled(false)
                loadStyle(m)
            }
            }.onFailure { Log.w(TAG, "MapLibre no disponible, se usa el mapa raster", it); failed = true }
        }
    }

    private var appliedLayers: Pair<Boolean, Boolean>? = null
    private var appliedDark: Boolean? = null
    // Firma de la cámara ya aplicada: si no cambia, no se vuelve a mover.
    private var lastCamKey: Any? = null
    // Firma de la ruta ya volcada: solo se vuelve a serializar a GeoJSON si la ruta cambió.
    private var lastRouteKey: Any? = null

    /**
     * `style` is set before the route layers are added, but `ready` turns true only after both
     * layers exist.
     */
    private fun loadStyle(m: MapLibreMap) {
        if (ready) return
        m.setStyle(Style.Builder().fromUri(styleUrl)) { s ->
            style = s
            MapSettings.applyLean(s)
            // Línea de ruta propia (borde + relleno) por encima del estilo.
            s.addSource(GeoJsonSource(ROUTE_SRC))
            // The casing is added first so the narrower fill is drawn above it. With widths of 13
            // and 9, a 2-pixel border shows on each side.
            s.addLayer(LineLayer("route-casing", ROUTE_SRC).withProperties(
                PropertyFactory.lineColor(Color.rgb(25, 103, 210)),
                PropertyFactory.lineWidth(13f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
            ))
            s.addLayer(LineLayer("route", ROUTE_SRC).withProperties(
                PropertyFactory.lineColor(Color.rgb(66, 133, 244)),
                PropertyFactory.lineWidth(9f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
            ))
            ready = true
            Log.i(TAG, "Estilo cargado; mapa vectorial listo")
        }
    }

    /** true si el estilo no ha cargado tras [STALL_MS]. */
    fun stalled(): Boolean = !ready && System.currentTimeMillis() - createdAt > STALL_MS

    /** Posiciona la cámara de MapLibre (3D) en la posición/orientación actuales. */
    fun update(pos: LatLng, heading: Float, route: List<LatLng>?, navigating: Boolean, cfg: MapSettings) {
        // Camera key with about 5e-6 degree position resolution and whole-degree heading. The
        // route counts only through its size and first point.
        val key = listOf(
            Math.round(pos.lat * 200_000), Math.round(pos.lon * 200_000),
            Math.round(heading.toDouble()), route?.size, route?.firstOrNull(), navigating, cfg,
        )
        if (key == lastCamKey) return
        main.post {
            // If the map or style is not there yet, `lastCamKey` stays unchanged, so the same
            // update is tried again on the next call.
            val m = map ?: return@post
            val s = style ?: return@post
            lastCamKey = key
            applyLayers(s, cfg)
            val dark = cfg.isDark()
            // `appliedDark` starts as null, so the first update always applies the light or dark
            // theme.
            if (appliedDark != dark) { appliedDark = dark; GoogleStyle.apply(s, dark) }
            // Re-serializar y subir la ruta solo si cambió.
            val routeKey = route?.let { listOf(it.size, it.lastOrNull(), it.firstOrNull()?.let { f -> Math.round(f.lat * 50000) to Math.round(f.lon * 50000) }) }
            if (routeKey != lastRouteKey) {
                lastRouteKey = routeKey
                val src = s.getSource(ROUTE_SRC) as? GeoJsonSource
                if (src != null) {
                    val feat = if (route != null && route.size >= 2)
                        Feature.fromGeometry(LineString.fromLngLats(route.map { Point.fromLngLat(it.lon, it.lat) }))
                    else Feature.fromGeometry(LineString.fromLngLats(emptyList()))
                    src.setGeoJson(feat)
                }
            }
            // Relleno superior y lateral de la cámara para situar el coche en el área visible.
            val topRatio = if (cfg.arrowCenter) 0.0 else if (navigating) 0.5 else 0.30
            val sideRatio = if (navigating) 0.2 else 0.0
            val padTop = height * topRatio
            val padSide = if (navigating && !cfg.arrowCenter) width * sideRatio else 0.0
            val padLeft = if (cfg.bannerRight) 0.0 else padSide
            val padRight = if (cfg.bannerRight) padSide else 0.0
            m.moveCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                    .target(org.maplibre.android.geometry.LatLng(pos.lat, pos.lon))
                    .zoom(if (navigating) cfg.zoom.toDouble() else cfg.zoom - 0.6)
                    .bearing(heading.toDouble()).tilt(cfg.tilt.toDouble())
                    .padding(padLeft, padTop, padRight, 0.0)
                    .build()))
            // Marcador en el centro del área visible tras el relleno.
            markerPoint = android.graphics.PointF(
                ((padLeft + (width - padLeft - padRight) / 2)).toFloat(),
                ((padTop + (height - padTop) / 2)).toFloat())
        }
    }

    // Edificios 3D y POI: solo se reaplican si cambian.
    private fun applyLayers(s: org.maplibre.android.maps.Style, cfg: MapSettings) {
        // Detail layers are reapplied only when the buildings/POI pair changes.
        val key = cfg.buildings3d to cfg.pois
        if (key == appliedLayers) return
        appliedLayers = key
        MapSettings.applyDetail(s, cfg)
    }

    /** Último fotograma capturado del mapa vectorial, o null si aún no hay. */
    fun snapshot(): Bitmap? {
        // Returns the frame copied after the previous request, so the result is one request behind
        // and is null on the first call.
        val cur = lastFrame
        wantFrame = true
        // Copies the held image even if no new image arrives, which matters when the map is static
        // and the reader gets no more frames.
        grabHandler.post { if (wantFrame) copyHeld() }
        return cur
    }

    /**
     * Tears down in reverse order of creation. The reader is closed on the grab thread so that it
     * never overlaps a copy. quitSafely lets that already posted close run before the thread
     * stops.
     */
    fun release() {
        main.post {
            runCatching {
                mapView?.onPause(); mapView?.onStop(); mapView?.onDestroy()
                presentation?.dismiss()
                display?.release()
                grabHandler.post { held?.close(); held = null; reader.close() }
                grabThread.quitSafely()
            }
        }
    }

    companion object {
        private const val TAG = "VectorMap"
        // Periodo de reintento tras un fallo de carga de estilo.
        private const val RETRY_MS = 8000L
        private const val ROUTE_SRC = "route-src"
        /**
         * Time after creation from which `stalled` reports true if no style has loaded.
         */
        private const val STALL_MS = 45000L
    }
}
