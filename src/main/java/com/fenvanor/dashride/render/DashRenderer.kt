/*
 * Draws one dashboard frame into a new ARGB bitmap. The map comes either from a prebuilt vector
 * bitmap scaled to the frame, or from raster tiles laid out in Web Mercator pixel space around the
 * car and rotated so the heading points up; the remaining route and the car marker go on top.
 * render reads MapSettings.current once per call and pushes its zoom and theme into the shared
 * `zoom` field and Paint objects. It then draws the map, then the maneuver banner and ETA chip
 * when a NavState is present, or a clock chip when it is not. The banner methods rewrite text
 * sizes on shared paints every frame, so each one sets them before measuring or drawing.
 */
package com.fenvanor.dashride.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Maneuver
import com.fenvanor.dashride.nav.NavState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.tan

/** Dibuja los cuadros del cuadro de instrumentos: mapa en modo chófer (rumbo arriba,
 *  coche abajo), ruta recortada por delante, banner de maniobra grande y ETA/hora.
 *  Fondo claro y flechas blancas para leerse bien de un vistazo. */
class DashRenderer(private val tiles: TileCache) {

    companion object {
        /**
         * Worked examples: 12,345 → "12 km"; 1,234 → "1.2 km"; 347 → 34.7 rounds to 35, times 10,
         * giving "350 m"; 42.6 → "43 m". Negative input is clamped to "0 m". 9,960 takes the
         * second branch and shows "10.0 km".
         */
        fun formatDistance(m: Double): String = when {
            m >= 10_000 -> "${(m / 1000).roundToInt()} km"
            // Locale.US keeps the period as the decimal separator whatever the device locale is.
            m >= 1_000 -> String.format(java.util.Locale.US, "%.1f km", m / 1000)
            m >= 100 -> "${(m / 10).roundToInt() * 10} m"
            else -> "${max(0, m.roundToInt())} m"
        }

        /**
         * Seconds are rounded to whole minutes before the split. 5,400 s → 90 → "1 h 30 min", and
         * anything under 30 s gives "0 min".
         */
        fun formatDuration(s: Double): String {
            val min = (s / 60).roundToInt()
            return if (min >= 60) "${min / 60} h ${min % 60} min" else "$min min"
        }

        /**
         * Every value not listed here, STRAIGHT included, falls through to the "go straight" text.
         */
        fun describe(m: Maneuver): String = when (m) {
            Maneuver.LEFT -> "Gira a la izquierda"
            Maneuver.RIGHT -> "Gira a la derecha"
            Maneuver.SLIGHT_LEFT -> "Mantente a la izquierda"
            Maneuver.SLIGHT_RIGHT -> "Mantente a la derecha"
            Maneuver.SHARP_LEFT -> "Giro cerrado a la izquierda"
            Maneuver.SHARP_RIGHT -> "Giro cerrado a la derecha"
            Maneuver.UTURN -> "Da la vuelta"
            Maneuver.ROUNDABOUT -> "Rotonda"
            Maneuver.ARRIVE -> "Destino"
            else -> "Sigue recto"
        }
    }

    // Paleta clara tipo Google Maps.
    var zoom = 17
    /**
     * `blue` fills the marker and the light-theme banner. routeDark is the same colour applyTheme
     * uses for the dark-theme banner.
     */
    private val blue = Color.rgb(26, 115, 232)
    private val routeBlue = Color.rgb(66, 133, 244)
    private val routeDark = Color.rgb(25, 103, 210)

    /**
     * Only used for the scaled vector bitmap; the filter flag gives smoothed scaling.
     */
    private val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * Assigned in init because its colour filter is built from two combined matrices.
     */
    private val rasterPaint: Paint
    private val attribution = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(150, 60, 64, 67); textSize = 12f; textAlign = Paint.Align.RIGHT
    }
    private val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = routeBlue; style = Paint.Style.STROKE; strokeWidth = 12f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    /**
     * Copies routePaint, then widens and darkens it. Drawn first, it leaves a (17 − 12) / 2 = 2.5
     * px dark edge on each side of the route line.
     */
    private val routeCasing = Paint(routePaint).apply { color = routeDark; strokeWidth = 17f }
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blue }
    private val markerStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 5f
    }
    private val markerHalo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(60, 26, 115, 232) }
    private val bannerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blue }
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 0, 0, 0) }
    private val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 11f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val arrowHead = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    /**
     * Its textSize is reset by drawBanner (40 × scale) or drawMiniBanner (28) on every frame, so
     * the 40f set here is only the initial value.
     */
    private val distText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 40f; typeface = Typeface.DEFAULT_BOLD
    }
    private val streetText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 27f; typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    private val chipText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(32, 33, 36); textSize = 24f; typeface = Typeface.DEFAULT_BOLD
    }
    private val chipSub = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(95, 99, 104); textSize = 22f }
    private val etaText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(24, 128, 56); textSize = 24f; typeface = Typeface.DEFAULT_BOLD
    }
    private val msgText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(60, 64, 67); textSize = 30f; typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    /**
     * Formats 24-hour HH:mm in the device locale for both the ETA and the clock chip.
     */
    private val clock = SimpleDateFormat("HH:mm", Locale.getDefault())

    init {
        // Rebaja la saturación de las teselas y las aclara, sin apagarlas.
        rasterPaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
            // Saturation drops to 25% first. postConcat then applies `m` after it, so the
            // brightening works on the desaturated colour.
            val cm = ColorMatrix().apply { setSaturation(0.25f) }
            // Each RGB channel becomes 0.82·v + 51.9. Black 0 → 51.9; mid 128 → about 156.9; white
            // 255 → 261, which clamps to 255. Alpha passes through unchanged.
            val m = ColorMatrix(floatArrayOf(
                0.82f, 0f, 0f, 0f, 255f * 0.18f + 6f,
                0f, 0.82f, 0f, 0f, 255f * 0.18f + 6f,
                0f, 0f, 0.82f, 0f, 255f * 0.18f + 6f,
                0f, 0f, 0f, 1f, 0f))
            cm.postConcat(m)
            colorFilter = ColorMatrixColorFilter(cm)
        }
    }

    /** Renderiza un cuadro. Si se pasa un [vector] con su cuadro y proyección del
     *  marcador, lo dibuja como mapa vectorial (sin teselas); si no, usa teselas raster. */
    fun render(w: Int, h: Int, pos: LatLng?, heading: Float, nav: NavState?,
               status: String? = null, vector: Bitmap? = null,
               vectorMarker: PointF? = null): Bitmap {
        // A new bitmap is allocated on every call and handed to the caller.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // This background shows wherever a tile is missing or the map is not drawn.
        c.drawColor(Color.rgb(242, 239, 233))
        val wf = w.toFloat(); val hf = h.toFloat()
        val r = RectF(0f, 0f, wf, hf)
        val settings = MapSettings.current
        // Aplica el zoom de los ajustes, limitado a 12..19.
        zoom = settings.zoom.roundToInt().coerceIn(12, 19)
        // Tema claro u oscuro según los ajustes.
        applyTheme(settings.isDark())

        // Without a position only the wait message is drawn, but the nav overlays below still
        // render if nav is given.
        if (pos == null) {
            c.drawText("Esperando GPS…", r.centerX(), r.centerY(), msgText)
        } else if (vector != null && vectorMarker != null) {
            // Mapa vectorial ya renderizado: se escala al cuadro.
            c.drawBitmap(vector, null, r, tilePaint)
            // vectorMarker is in the vector bitmap's own pixels, so it is scaled like the image.
            // For example, 512×256 drawn into 1024×512 gives sx = sy = 2.
            val sx = wf / vector.width; val sy = hf / vector.height
            drawMarker(c, vectorMarker.x * sx, vectorMarker.y * sy)
            c.drawText("© OpenStreetMap", wf - 8f, hf - 8f, attribution)
        } else {
            drawMap(c, r, pos, heading, nav)
        }

        if (nav != null) {
            drawBanner(c, wf, hf, nav, settings)
            // When the banner sits at the bottom on the same side as the ETA chip, the chip moves
            // to the top corner instead. For example, bannerBottom, bannerRight and etaRight all
            // true gives y = 12.
            val etaBlocked = settings.bannerBottom && settings.bannerRight == settings.etaRight
            if (settings.showEta) drawEtaChip(c, wf, hf, nav, settings.etaRight, etaBlocked)
        } else {
            // The clock chip appears only when there is no navigation state.
            drawClockChip(c, status)
        }
        return bmp
    }

    /**
     * Web Mercator pixel X at zoom z with 256 px tiles: −180° → 0 and +180° → 256·2^z, which is
     * 33,554,432 px at z = 17.
     */
    private fun worldX(lon: Double, z: Int): Double = (lon + 180.0) / 360.0 * 256.0 * (1 shl z)
    private fun worldY(lat: Double, z: Int): Double {
        val lr = Math.toRadians(lat)
        // Standard Mercator Y: the equator maps to half the world height, and north is toward 0.
        // The value grows without bound as latitude nears ±90°.
        return (1 - ln(tan(lr) + 1 / cos(lr)) / PI) / 2.0 * 256.0 * (1 shl z)
    }

    private fun drawMap(c: Canvas, r: RectF, pos: LatLng, bearing: Float, nav: NavState?) {
        val z = zoom
        // El coche queda abajo; con navegación se desplaza a la derecha.
        val carX = r.left + r.width() * (if (nav != null) 0.62f else 0.5f)
        val carY = r.top + r.height() * 0.72f
        val cwx = worldX(pos.lon, z); val cwy = worldY(pos.lat, z)
        c.save(); c.clipRect(r)
        // Rotating by −bearing about the car puts the direction of travel straight up. Everything
        // drawn until restore is laid out in unrotated world offsets from the car.
        c.rotate(-bearing, carX, carY)

        // The tile range reaches one full frame diagonal around the car in every direction, so any
        // rotation stays covered. An 800×480 frame gives diag ≈ 933, which is about 8 tile columns
        // and 8 rows.
        val diag = hypot(r.width().toDouble(), r.height().toDouble())
        val txMin = floor((cwx - diag) / 256).toInt()
        val txMax = floor((cwx + diag) / 256).toInt()
        val tyMin = floor((cwy - diag) / 256).toInt()
        val tyMax = floor((cwy + diag) / 256).toInt()
        for (tx in txMin..txMax) for (ty in tyMin..tyMax) {
            // Tiles the cache cannot return are skipped and leave the background showing.
            val bmp = tiles.get(z, tx, ty) ?: continue
            // The tile's top-left world pixel minus the car's world pixel, added to the car's
            // screen point.
            val dx = (carX + (tx * 256 - cwx)).toFloat(); val dy = (carY + (ty * 256 - cwy)).toFloat()
            val dst = RectF(dx, dy, dx + 256f, dy + 256f)
            c.drawBitmap(bmp, null, dst, rasterPaint)
        }

        // Ruta recortada al tramo aún por recorrer.
        val ra = nav?.routeAhead
        // At least two points are needed for a line. The first point starts the path and every
        // later one extends it.
        if (ra != null && ra.size >= 2) {
            val path = Path()
            ra.forEachIndexed { i, p ->
                val x = (carX + (worldX(p.lon, z) - cwx)).toFloat()
                val y = (carY + (worldY(p.lat, z) - cwy)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            // The casing is stroked first so the narrower blue line lies on top of it.
            c.drawPath(path, routeCasing); c.drawPath(path, routePaint)
        }
        // Restoring before the marker keeps it unrotated, so it always points up, matching the
        // heading-up map.
        c.restore()
        drawMarker(c, carX, carY)
    }

    /** Puntero de ubicación del coche (gota azul con halo). */
    private fun drawMarker(c: Canvas, cx: Float, cy: Float) {
        // The halo has radius 34. The arrow tip is 22 px above the centre, its wings sit 18 px
        // below, and a notch at +9 forms the tail.
        c.drawCircle(cx, cy, 34f, markerHalo)
        val marker = Path().apply {
            moveTo(cx, cy - 22f); lineTo(cx + 17f, cy + 18f)
            lineTo(cx, cy + 9f); lineTo(cx - 17f, cy + 18f); close()
        }
        // The white stroke goes first, so the fill covers its inner half and a white outline
        // remains.
        c.drawPath(marker, markerStroke); c.drawPath(marker, markerPaint)
    }

    // ---- Banner de maniobra (encima del mapa) ----
    private fun drawBanner(c: Canvas, w: Float, h: Float, nav: NavState, cfg: MapSettings) {
        // Size index 0 switches to the compact layout and skips everything below.
        if (cfg.bannerSize == 0) return drawMiniBanner(c, w, h, nav, cfg)
        val next = nav.next
        // Escala según el tamaño de banner elegido.
        val s = MapSettings.BANNER_SCALES[cfg.bannerSize.coerceIn(0, MapSettings.BANNER_SCALES.size - 1)]
        // At scale s = 1.2 the banner is 528 × 129.6 px, kept 12 px from the chosen corner.
        val bw = 440f * s; val bh = 108f * s
        val left = if (cfg.bannerRight) w - 12f - bw else 12f
        val top = if (cfg.bannerBottom) h - 12f - bh else 12f
        val banner = RectF(left, top, left + bw, top + bh)
        distText.textSize = 40f * s; streetText.textSize = 27f * s
        // The shadow is the same rounded rect shifted 2 px right and 4 px down.
        c.drawRoundRect(RectF(banner.left + 2f, banner.top + 4f, banner.right + 2f, banner.bottom + 4f), 22f, 22f, shadowPaint)
        c.drawRoundRect(banner, 22f, 22f, bannerPaint)

        val iconR = RectF(banner.left + 14f, banner.top + 12f, banner.left + 14f + 82f * s, banner.bottom - 12f)
        // The arrival style is used once arrived, or when the next step is ARRIVE and less than 30
        // m away.
        ManeuverIcon.draw(c, next?.maneuver ?: Maneuver.STRAIGHT, iconR,
            next?.roundaboutExit ?: 0, Color.WHITE,
            nav.arrived || (next?.maneuver == Maneuver.ARRIVE && nav.distanceToNext < 30))

        // Text starts just past the icon column, and maxW leaves a 14 px right margin for the
        // ellipsis.
        val tx = banner.left + 112f * s; val maxW = banner.right - tx - 14f
        c.drawText(formatDistance(nav.distanceToNext), tx, banner.top + 48f * s, distText)
        // Same precedence as streetOf: arrived, then destination, then no step, then the step name
        // or its described maneuver.
        val street = when {
            nav.arrived -> "Has llegado"
            next?.maneuver == Maneuver.ARRIVE -> "Destino"
            next == null -> ""
            else -> next.name?.let { if (it.isBlank()) describe(next.maneuver) else it } ?: ""
        }
        c.drawText(TextUtils.ellipsize(street, streetText, maxW, TextUtils.TruncateAt.END).toString(),
            tx, banner.top + 88f * s, streetText)

        // The off-route pill goes above a bottom banner and below a top one. Its 218 px width does
        // not follow the banner scale.
        if (nav.offRoute) {
            val pillY = if (cfg.bannerBottom) banner.top - 50f else banner.bottom + 10f
            val pill = RectF(banner.left, pillY, banner.left + 218f, pillY + 40f)
            c.drawRoundRect(pill, 20f, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(217, 48, 37) })
            c.drawText("Recalculando…", pill.left + 18f, pill.bottom - 12f, TextPaint(chipText).apply { color = Color.WHITE })
        }
    }

    /** Banner compacto para el tamaño mínimo: icono, distancia y calle. */
    private fun drawMiniBanner(c: Canvas, w: Float, h: Float, nav: NavState, cfg: MapSettings) {
        val next = nav.next
        val dist = formatDistance(nav.distanceToNext)
        // The compact layout uses fixed sizes, overriding whatever drawBanner left on these
        // paints.
        distText.textSize = 28f; streetText.textSize = 21f
        // The text column is as wide as the longer of the two lines, capped at 250 px. The street
        // is then ellipsized to that width.
        val textW = max(distText.measureText(dist), streetText.measureText(streetOf(nav))).coerceAtMost(250f)
        // 72 px for the icon column plus the text plus an 18 px right margin.
        val bw = 72f + textW + 18f
        val left = if (cfg.bannerRight) w - 12f - bw else 12f
        // With h − 82 as top and 70 px height, the bottom margin is 12 px, matching the top
        // placement.
        val top = if (cfg.bannerBottom) h - 82f else 12f
        val b = RectF(left, top, left + bw, top + 70f)
        c.drawRoundRect(RectF(b.left + 1f, b.top + 3f, b.right + 1f, b.bottom + 3f), 18f, 18f, shadowPaint)
        c.drawRoundRect(b, 18f, 18f, bannerPaint)
        ManeuverIcon.draw(c, next?.maneuver ?: Maneuver.STRAIGHT, RectF(b.left + 14f, b.top + 12f, b.left + 60f, b.bottom - 12f),
            next?.roundaboutExit ?: 0, Color.WHITE,
            nav.arrived || (next?.maneuver == Maneuver.ARRIVE && nav.distanceToNext < 30))
        val tx = b.left + 72f
        c.drawText(dist, tx, b.top + 31f, distText)
        c.drawText(TextUtils.ellipsize(streetOf(nav), streetText, textW, TextUtils.TruncateAt.END).toString(),
            tx, b.top + 58f, streetText)
        if (nav.offRoute) {
            val pillY = if (cfg.bannerBottom) b.top - 50f else b.bottom + 10f
            val pill = RectF(b.left, pillY, b.left + 218f, pillY + 40f)
            c.drawRoundRect(pill, 20f, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(217, 48, 37) })
            c.drawText("Recalculando…", pill.left + 18f, pill.bottom - 12f, TextPaint(chipText).apply { color = Color.WHITE })
        }
    }

    /**
     * A blank step name falls back to the maneuver text, while a null name yields an empty string.
     */
    private fun streetOf(nav: NavState): String {
        val next = nav.next
        return when {
            nav.arrived -> "Has llegado"
            next?.maneuver == Maneuver.ARRIVE -> "Destino"
            next == null -> ""
            else -> next.name?.let { if (it.isBlank()) describe(next.maneuver) else it } ?: ""
        }
    }

    // ---- ETA / hora ----
    private fun drawEtaChip(c: Canvas, w: Float, h: Float, nav: NavState, right: Boolean, top: Boolean = false) {
        // Arrival clock time = now + remaining seconds, formatted HH:mm.
        val eta = clock.format(Date(System.currentTimeMillis() + (nav.remainingTime * 1000).toLong()))
        val l1 = formatDuration(nav.remainingTime)
        val l2 = "${formatDistance(nav.remainingDistance)} · $eta"
        // The chip width is the wider of the two lines plus 18 px padding on each side.
        val bw = max(etaText.measureText(l1), chipSub.measureText(l2)) + 36f
        // `top` is the etaBlocked flag from render.
        val y = if (top) 12f else h - 82f
        val chip = if (right) RectF(w - 12f - bw, y, w - 12f, y + 70f) else RectF(12f, y, 12f + bw, y + 70f)
        c.drawRoundRect(RectF(chip.left + 1f, chip.top + 3f, chip.right + 1f, chip.bottom + 3f), 18f, 18f, shadowPaint)
        c.drawRoundRect(chip, 18f, 18f, chipPaint)
        c.drawText(l1, chip.left + 18f, chip.top + 30f, etaText)
        c.drawText(l2, chip.left + 18f, chip.top + 58f, chipSub)
    }

    private fun drawClockChip(c: Canvas, status: String?) {
        // A null status is dropped, so without one the chip shows only the time.
        val line = listOfNotNull(clock.format(Date()), status).joinToString("  ·  ")
        val bw = chipText.measureText(line) + 40f
        // Esquina superior izquierda.
        val chip = RectF(12f, 12f, bw, 56f)
        c.drawRoundRect(RectF(chip.left + 1f, chip.top + 3f, chip.right + 1f, chip.bottom + 3f), 20f, 20f, shadowPaint)
        c.drawRoundRect(chip, 20f, 20f, chipPaint)
        c.drawText(line, chip.left + 14f, chip.bottom - 14f, chipText)
    }

    /** Ajusta los colores de la UI al modo Claro/Oscuro. */
    private fun applyTheme(dark: Boolean) {
        // Only chip and banner paints change. Tiles, route, marker and the wait message keep their
        // colours in both themes.
        chipPaint.color = if (dark) Color.rgb(48, 49, 52) else Color.WHITE
        chipText.color = if (dark) Color.rgb(232, 234, 237) else Color.rgb(32, 33, 36)
        chipSub.color = if (dark) Color.rgb(189, 193, 198) else Color.rgb(95, 99, 104)
        etaText.color = if (dark) Color.rgb(129, 201, 149) else Color.rgb(24, 128, 56)
        // En oscuro el banner pasa a un azul más oscuro y mantiene texto blanco.
        bannerPaint.color = if (dark) Color.rgb(25, 103, 210) else blue
    }
}
