package com.fenvanor.dashride.nav

import android.location.Location
import android.os.SystemClock
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.math.min
import java.util.Random

/**
 * Simulación de paseo: avanza por la ruta y reporta posiciones GPS con ruido.
 *
 * NORMAL: paso lento (intervalMs), con saltos y baja precisión ocasionales.
 * CURVES: paso rápido (100 ms) + bearing en cada muestra + frenado cerca de maniobras.
 * DETOUR: como CURVES pero se "sale" una vez para forzar desvío y recálculo.
 */
class RouteSimulator(
    private val routeProvider: () -> Route?,
    private val scenario: Scenario = Scenario.NORMAL,
    private val speedMs: Double = 11.0,           // ~40 km/h base
    private val intervalMs: Long = 1000,          // intervalo de reporte GPS (y paso en NORMAL)
    private val onHeading: (Float) -> Unit = {},  // bearing continuo (solo escenarios rápidos)
    private val onLocation: (Location) -> Unit,
) {
    enum class Scenario(val label: String) {
        NORMAL("Normal"),
        CURVES("Curvas realistas"),
        DETOUR("Desvío y recálculo"),
    }

    // Volatile because stop runs on another thread while the loop runs on route-sim.
    @Volatile private var running = false
    @Volatile var finished = false
        private set

    private data class Sample(val t: Long, val pos: LatLng, val bearing: Double)
    private val rnd = Random()

    fun start() {
        if (running) return
        running = true
        thread(name = "route-sim") { run() }
    }

    private fun run() {
        val fast = scenario != Scenario.NORMAL
        val step = if (fast) 100L else intervalMs
        // With no route the thread returns before the loop: finished stays false and running is
        // cleared, so a later start runs again.
        var route = routeProvider() ?: run { running = false; return }
        var cum = cumulative(route.points)
        var simSpeed = speedMs
        val hist = ArrayDeque<Sample>()
        var lastPos = route.points.first()
        val startTime = SystemClock.elapsedRealtime()
        var lastReported = 0L
        var dist = 0.0
        var offTravelled = 0.0
        var offDir = 0.0
        var offStart: LatLng? = null
        var ticks = 0
        var detourDone = false
        var offRemain = 0.0

        while (running) {
            val now = SystemClock.elapsedRealtime()

            // Si la ruta cambió (recálculo), re-proyectar la posición actual
            val cur = routeProvider()
            // Identity check: any new Route object, even an equal one, re-projects the position.
            if (cur != null && cur !== route) {
                cum = cumulative(cur.points)
                dist = projectAlong(cur.points, cum, lastPos)
                route = cur
            }

            val pts = route.points
            if (pts.size < 2) break

            val pos: LatLng
            val bearing: Double

            // On route unless some detour distance remains.
            if (!(offRemain > 0)) {
                if (dist >= cum.last()) break

                // Segmento actual y bearing
                var i = 0
                // Picks the segment containing dist, capped at the last segment.
                while (i < pts.size - 2 && cum[i + 1] < dist) i++
                val segLen = (cum[i + 1] - cum[i]).coerceAtLeast(0.01)
                pos = Geo.interpolate(pts[i], pts[i + 1], (dist - cum[i]) / segLen)
                bearing = Geo.bearing(pts[i], pts[i + 1])

                // Velocidad objetivo: se frena cerca de una maniobra
                val nearManeuver = route.steps.any {
                    it.maneuver != Maneuver.DEPART && Geo.distance(it.location, pos) < 35.0
                }
                // Within 35 m of a maneuver the target drops to 45%, e.g. 11 m/s becomes 4.95 m/s.
                var target = if (nearManeuver) speedMs * 0.45 else speedMs
                // Escenarios rápidos: la velocidad se acerca gradualmente al objetivo
                if (fast) target = (target - simSpeed) * min(1.0, step / 1000.0 * 1.2) + simSpeed

                // DETOUR: al llegar al segundo giro real, una sola salida en línea recta
                if (scenario == Scenario.DETOUR && !detourDone) {
                    // Second turn-like step, skipping DEPART, STRAIGHT and ARRIVE.
                    val maneuver = route.steps
                        .filter { it.maneuver != Maneuver.DEPART &&
                            it.maneuver != Maneuver.STRAIGHT && it.maneuver != Maneuver.ARRIVE }
                        .getOrNull(1)
                    // Fast ticks advance about 0.5 to 1.1 m, so the 4 m window cannot be stepped
                    // over.
                    if (maneuver != null && Geo.distance(maneuver.location, pos) < 4.0) {
                        offRemain = 150.0
                        offStart = pos
                        offDir = bearing
                        offTravelled = 0.0
                        detourDone = true
                    }
                }

                simSpeed = target
                // Metres equal ms times m/s / 1000, e.g. 1000 ms at 11 m/s adds 11 m.
                dist += step * target / 1000.0
                lastPos = pos
            } else {
                // Fuera de ruta: avanza en línea recta desde el punto de salida
                val delta = step * simSpeed / 1000.0
                offTravelled += delta
                offRemain -= delta
                // offStart is always set together with offRemain, so it is non-null here.
                pos = Geo.offset(offStart!!, offTravelled, offDir)
                lastPos = pos
                // On rejoining, dist jumps to the route point nearest the off-route position.
                if (offRemain <= 0) dist = projectAlong(route.points, cum, pos)
                bearing = offDir
            }

            // Historial de muestras (para retrasar posición y bearing reportados)
            hist.addLast(Sample(now, pos, bearing))
            // 60 samples cover 6 s at 100 ms, which is enough for the 2.5 s lookback.
            while (hist.size > 60) hist.removeFirst()

            if (fast) onHeading(bearing.toFloat())

            // Tick de GPS (cada intervalMs)
            if (now - lastReported >= intervalMs) {
                ticks++

                val sample = if (fast) sampleAt(hist, now - 700) else hist.last()
                val headingSample = if (fast) sampleAt(hist, now - 2500) else hist.last()

                // Ruido gaussiano de ~4 m en norte y este
                var reported = Geo.offset(
                    Geo.offset(sample.pos, rnd.nextGaussian() * 4.0, 0.0),
                    rnd.nextGaussian() * 4.0, 90.0
                )
                // Accuracy is between 4 and 8 m.
                var acc = rnd.nextFloat() * 4f + 4f
                if (scenario == Scenario.NORMAL) {
                    // A jump replaces the noisy point; on ticks divisible by both 37 and 53, the
                    // jump wins.
                    if (ticks % 37 == 0) {
                        // salto ocasional de 40-80 m
                        reported = Geo.offset(sample.pos, rnd.nextDouble() * 40.0 + 40.0, rnd.nextDouble() * 360)
                    } else if (ticks % 53 == 0) {
                        // precisión mala ocasional
                        acc = 70f
                    }
                }

                val loc = Location("gps").apply {
                    latitude = reported.lat; longitude = reported.lon
                    accuracy = acc
                    speed = simSpeed.toFloat()
                    // Adding 360 keeps the modulo non-negative for noise above -360°.
                    this.bearing = ((headingSample.bearing + rnd.nextGaussian() * 6 + 360) % 360).toFloat()
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                onLocation(loc)
                lastReported = now
            }

            // Hard limit of 20 minutes (1,200,000 ms).
            if (now - startTime > 20 * 60 * 1000) break

            Thread.sleep(step)
        }

        // Reached on every loop exit: arrival, a short route, timeout or stop.
        running = false
        finished = true
    }

    // Falls back to the oldest sample when the history is younger than t.
    private fun sampleAt(h: ArrayDeque<Sample>, t: Long): Sample =
        h.lastOrNull { it.t <= t } ?: h.first()

    // c[i] is the metres from the start to pts[i], so c[0] is 0 and the last entry is the total
    // length.
    private fun cumulative(pts: List<LatLng>): DoubleArray {
        val c = DoubleArray(pts.size)
        for (i in 1 until pts.size) c[i] = c[i - 1] + Geo.distance(pts[i - 1], pts[i])
        return c
    }

    /** Distancia recorrida a lo largo de la ruta del punto más cercano a p. */
    private fun projectAlong(pts: List<LatLng>, cum: DoubleArray, p: LatLng): Double {
        var best = Double.MAX_VALUE
        var bestDist = 0.0
        for (i in 0 until pts.size - 1) {
            val f = Geo.projectFraction(p, pts[i], pts[i + 1])
            val proj = Geo.interpolate(pts[i], pts[i + 1], f)
            val d = Geo.distance(p, proj)
            if (d < best) {
                best = d
                bestDist = cum[i] + (cum[i + 1] - cum[i]) * f
            }
        }
        return bestDist
    }

    // Only signals; the loop exits after its current sleep.
    fun stop() { running = false }
}
