package com.fenvanor.dashride.link

import com.fenvanor.dashride.nav.Geo
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.NavState
import com.fenvanor.dashride.nav.NavigationEngine
import kotlin.math.max

/**
 * Verificación del motor de ruta en un recorrido simulado: compara en cada tick el punto
 * pintado con la posición GPS del coche, cuenta los ticks fuera de ruta y los recálculos.
 */
class NavCheck {
    private var ticks = 0
    private var offRoute = 0
    private var gapSum = 0.0
    private var gapMax = 0.0
    private var reroutes = 0
    private var reroutesWithBearing = 0
    private var routeMeters = 0.0

    fun tick(engine: NavigationEngine, drawn: LatLng, gps: LatLng, shown: NavState?) {
        ticks++
        routeMeters = engine.route.distance
        val gap = Geo.distance(drawn, gps)
        gapSum += gap
        gapMax = max(gapMax, gap)
        if (shown?.offRoute == true) offRoute++
    }

    fun reroute(withBearing: Boolean) {
        reroutes++
        if (withBearing) reroutesWithBearing++
    }

    fun summary(): String {
        val avg = if (ticks == 0) 0.0 else gapSum / ticks
        return "Simulación: %d ticks en %.0f m de ruta · desfase medio %.1f m (máx %.1f m) · fuera de ruta %d · recálculos %d (%d con rumbo)"
            .format(ticks, routeMeters, avg, gapMax, offRoute, reroutes, reroutesWithBearing)
    }
}
