package com.fenvanor.dashride.nav

import android.location.Location
import android.location.LocationManager
import kotlin.math.sqrt

/**
 * Fixes celular malos → dibujo estable.
 *  - GPS siempre gana al network. Si llega un fix de red pero hubo GPS en los
 *    últimos 10 s, se descarta.
 *  - Gates de salto: un fix con accuracy > 50 m se descarta si el anterior era
 *    bueno y pasaron menos de 15 s; un desplazamiento mayor que el posible a la
 *    velocidad actual (más el margen de accuracy) en menos de 10 s se descarta.
 *  - Kalman 1D con varianza propia (no se infla con el accuracy de cada fix).
 *  - Heading con dos fuentes: bearing del GPS (prioridad si hay movimiento) o el
 *    movimiento de la posición filtrada desde el último eje (desplazamiento
 *    mayor a max(10 m, accuracy)). */
class LocationFilter {
    private var last: Fix? = null
    private var lat = 0.0
    private var lon = 0.0
    private var variance = -1.0          // -1 = no inicializado
    private var heading: Float? = null
    private var headingAnchor: LatLng? = null   // posición filtrada al momento del último eje, base del movimiento real
    /**
     * Half of Long.MIN_VALUE keeps t - lastGpsTime from overflowing, so network fixes pass until
     * the first GPS fix arrives.
     */
    private var lastGpsTime = Long.MIN_VALUE / 2

    fun reset() {
        last = null
        variance = -1.0
        heading = null
        headingAnchor = null
        lastGpsTime = Long.MIN_VALUE / 2
    }

    fun accept(l: Location): Fix? {
        val t = l.elapsedRealtimeNanos / 1_000_000
        val acc = if (l.hasAccuracy()) l.accuracy.coerceAtLeast(3f) else 30f   // piso 3 m
        val isGps = l.provider == LocationManager.GPS_PROVIDER
        // GPS gana al network: un fix de red durante 10 s tras GPS se ignora.
        if (isGps) lastGpsTime = t
        else if (t - lastGpsTime < 10_000L) return null

        val pos = LatLng(l.latitude, l.longitude)
        val prev = last
        val speed = if (l.hasSpeed()) l.speed else 0f
        // Un fix muy ruidoso (acc > 50) se rechaza si el anterior era estable
        // (accuracy <= 50) y pasaron menos de 15 s.
        if (prev != null && t > prev.time) {
            val dt = (t - prev.time) / 1000.0
            if (acc > MAX_ACCURACY && prev.accuracy <= MAX_ACCURACY && dt < 15) return null
        }
        if (prev != null) {
            // Duplicate or out-of-order timestamps are dropped here, so dt below is always
            // positive.
            if (t <= prev.time) return null
            val dt = (t - prev.time) / 1000.0
            val d = Geo.distance(prev.pos, pos)
            val vMax = maxOf(45.0, speed * 1.8 + 10.0)   // velocidad máxima + margen
            // With no speed, vMax is 45 m/s; over 2 s with both accuracies at 10 m, a jump beyond
            // 110 m is rejected.
            if (dt < 10 && d > vMax * dt + acc + prev.accuracy) return null
        }
        val dt = if (prev != null) (t - prev.time) / 1000.0 else 0.0
        // The filter is re-seeded on the first fix or after a gap over 10 s, with variance set to
        // acc².
        if (variance < 0 || prev == null || dt > 10) { lat = pos.lat; lon = pos.lon; variance = (acc * acc).toDouble() }
        else {
            val velNoise = speed * 0.6 + 2.0
            variance += velNoise * velNoise * dt
            // Example: variance 100 and acc 10 give k = 0.5, so the position moves halfway toward
            // the new fix.
            val k = variance / (variance + acc * acc)
            lat += k * (pos.lat - lat); lon += k * (pos.lon - lon)
            variance *= (1 - k)
        }
        val fp = LatLng(lat, lon)
        // Rumbo: el GPS manda si hay movimiento; si no, el movimiento de la
        // posición filtrada desde el último eje.
        var h = if (l.hasBearing() && speed > 2.5f) l.bearing else null
        val anchor = headingAnchor
        if (h == null && anchor != null && Geo.distance(anchor, fp) > maxOf(10.0, acc.toDouble()))
            h = Geo.bearing(anchor, fp).toFloat()
        if (h != null) {
            val prevH = heading
            h = if (prevH != null) blendAngle(prevH, h, if (speed > 6f) 0.6f else 0.4f) else h
            heading = h
            headingAnchor = fp
        } else if (anchor == null) headingAnchor = fp
        // La precisión reportada es la desviación del Kalman, con piso en la
        // mitad del accuracy del fix.
        val sigma = sqrt(variance).toFloat().coerceAtLeast(acc * 0.5f)
        val fix = Fix(fp, sigma, speed, heading, t)
        last = fix
        return fix
    }

    companion object {
        /**
         * Signed shortest difference in [-180, 180); a = 350 and b = 10 give 20.
         */
        fun angleDiff(a: Float, b: Float) = (((b - a + 540f) % 360f) - 180f)
        fun blendAngle(a: Float, b: Float, f: Float): Float {
            val d = a + angleDiff(a, b) * f
            // Kotlin % keeps the sign, so adding 360 maps the result into [0, 360); 350 blended
            // toward 10 at 0.5 gives 0.
            return ((d % 360f) + 360f) % 360f
        }
        const val MAX_ACCURACY = 50f
    }
}
