package com.fenvanor.dashride.nav

import kotlin.math.abs

/**
 * Route-following state machine: snaps fixes onto the route polyline, tracks
 * progress along it, detects off-route and interpolates the displayed
 * position between fixes.
 *
 * Progress is kept as one "along" distance from the route start, which also
 * selects the current segment. Candidates far ahead of or behind the current
 * progress are penalized, as are segments pointing against the course.
 *
 * Off-route is declared only after OFF_ROUTE_READINGS consecutive fresh
 * readings beyond the threshold, not on a single distance spike.
 */
class NavigationEngine(val route: Route, val destination: LatLng) {
    private val pts = route.points
    // Cumulative polyline length at each point (meters).
    private val cum = DoubleArray(pts.size)
    private val geomLength: Double
    private val segBearing = DoubleArray(maxOf(1, pts.size - 1))
    private var offCount = 0
    private var segIndex = 0      // current segment index
    private var along = 0.0       // distance along the route geometry (m)
    private var anchorFix: Fix? = null   // last on-route snap
    private var anchorAlong = 0.0
    private var shownAlong = -1.0        // displayed along for dead-reckoning
    private var shownSpeed = 0.0         // smoothed displayed speed
    private var last: NavState? = null
    // Dedupe by fix time: a repeated fix returns the last state and does not
    // count toward the off-route readings.
    private var lastFixTime = Long.MIN_VALUE
    private var lastPredictMs = 0L

    init {
        for (i in 1 until pts.size) cum[i] = cum[i - 1] + Geo.distance(pts[i - 1], pts[i])
        for (i in 0 until pts.size - 1) segBearing[i] = Geo.bearing(pts[i], pts[i + 1])
        // A route with fewer than two points or zero length falls back to 1.0, so the scale in
        // finish never divides by zero.
        geomLength = cum.lastOrNull()?.takeIf { it > 0 } ?: 1.0
    }

    /**
     * Synthetic fixes have speed 0, so predict never dead-reckons from them.
     */
    fun update(pos: LatLng): NavState =
        update(Fix(pos, 15f, 0f, null, System.nanoTime() / 1_000_000))

    fun update(fix: Fix): NavState {
        if (fix.time == lastFixTime) {
            last?.let { return it }   // same fix repeated: return the cached state
        }
        val fresh = fix.time != lastFixTime
        lastFixTime = fix.time
        if (pts.size < 2) return finish(fix, 0, pts.firstOrNull() ?: fix.pos, 0.0, 0.0, false, null)
        val pos = fix.pos
        // The bearing is ignored at 3 m/s or below, so no segment gets the opposite-way penalty
        // then.
        val course = fix.bearing?.takeIf { fix.speed > 3f }
        var bestSeg = segIndex; var bestDist = Double.MAX_VALUE; var bestScore = Double.MAX_VALUE
        var bestPt = pts[bestSeg]; var bestAlong = along

        // Search window: a few segments behind, up to 80 ahead.
        val windowFrom = maxOf(0, segIndex - 3)
        // windowTo is a point index and the loop excludes it, so pts[i + 1] stays in range.
        val windowTo = minOf(pts.size - 1, segIndex + 80)
        // Candidates further ahead than ~12 s of travel (at least 150 m) are penalized.
        val maxAdvance = maxOf(150.0, fix.speed * 12.0)
        for (i in windowFrom until windowTo) {
            val t = Geo.projectFraction(pos, pts[i], pts[i + 1])
            val candPt = Geo.interpolate(pts[i], pts[i + 1], t)
            val d = Geo.distance(pos, candPt)
            val candAlong = cum[i] + (cum[i + 1] - cum[i]) * t
            // Segments pointing against the course (more than 140°) are
            // penalized while moving.
            val oppositeWay = course != null && cum[i + 1] - cum[i] > 3.0 &&
                abs(LocationFilter.angleDiff(
                    course, segBearing[i].toFloat())) > 140f
            val cost = if (oppositeWay) d + 30 else d
            val advance = candAlong - along
            val advanceCost = if (advance > maxAdvance) 40.0 else 0.0
            val backward = if (candAlong < along - 30) 20.0 else 0.0
            // A candidate 10 m away on an opposite-direction segment scores 40, so it loses to a
            // same-direction candidate 35 m away.
            val score = cost + advanceCost + backward
            if (score < bestScore) {
                bestScore = score; bestDist = d; bestSeg = i; bestPt = candPt; bestAlong = candAlong
            }
        }
        // Off-route threshold: twice the reported accuracy, clamped to 30–80 m,
        // plus extra margin near a maneuver.
        val onManeuver = route.steps.any {
            it.maneuver != Maneuver.DEPART && it.maneuver != Maneuver.STRAIGHT &&
                Geo.distance(it.location, pos) < 45.0
        }
        val turnSlack = if (onManeuver) 15.0 else 0.0
        // An accuracy of 10 gives 30 (clamped up), 25 gives 50 and 60 gives 80. Near a maneuver,
        // 15 is added.
        val offThresholdBase = (fix.accuracy * 2.0).coerceIn(30.0, 80.0)
        val offThreshold = offThresholdBase + turnSlack
        if (fresh) {
            // Readings between 0.8× and 1× the threshold leave offCount unchanged. With a 50 m
            // threshold, 40–50 m neither counts nor resets.
            if (bestDist > offThreshold) offCount++
            else if (bestDist < offThreshold * 0.8) offCount = 0
        }
        val offRoute = offCount >= OFF_ROUTE_READINGS
        // Once OFF_ROUTE_READINGS is reached, the state stays off-route even if bestDist drops
        // back under the threshold, until a reading below 0.8× the threshold resets offCount.
        val onRoute = !offRoute && bestDist <= offThreshold

        var displayed = if (onRoute) bestPt else pos
        // When off-route, the reported progress stays at the previous along. It does not follow
        // the raw fix.
        var sent = along
        if (onRoute) {
            segIndex = bestSeg
            along = bestAlong
            sent = bestAlong
            anchorFix = fix
            anchorAlong = bestAlong
        } else {
            anchorFix = null   // no dead-reckoning without an on-route anchor
        }
        return finish(fix, bestSeg, displayed, sent, bestDist, offRoute,
            if (onRoute) segBearing[bestSeg] else null, bestPt)
    }

    /**
     * Dead-reckons the displayed position along the route between fixes,
     * starting from the last on-route anchor and its speed. The displayed
     * speed converges smoothly toward a target speed.
     * It never declares off-route (that is `update()` only).
     */
    fun predict(nowMs: Long): Prediction? {
        val a = anchorFix ?: run { shownAlong = -1.0; return null }
        val st = last ?: return null
        if (st.offRoute || st.routeBearing == null ||
            a.speed < 1.5f || pts.size < 2) { shownAlong = -1.0; return null }
        // At 20 m/s the 1.3 s cap allows 26 m. At 40 m/s the 52 m result is cut to 45 m.
        val dt = ((nowMs - a.time) / 1000.0).coerceIn(0.0, MAX_PREDICT_S)
        val elapsed = (a.speed * dt).coerceAtMost(MAX_PREDICT_M)
        val target = (anchorAlong + elapsed).coerceAtMost(cum.last())

        // Smoothing on two levels:
        //  (1) the displayed speed (shownSpeed) moves gradually toward a target;
        //  (2) the displayed position advances by that speed; if the gap to the
        //      target is too large either way, it jumps straight to the target.
        val elapsedFrame = if (lastPredictMs > 0)
            ((nowMs - lastPredictMs) / 1000.0).coerceIn(0.0, 0.5) else 0.0
        lastPredictMs = nowMs
        val gap = target - shownAlong
        if (shownAlong < 0.0 || gap < -60.0 || gap > 40.0) {
            shownAlong = target; shownSpeed = a.speed.toDouble()
        } else {
            // Target speed closes a quarter of the gap per second, kept within
            // 60–140% of the anchor speed.
            val vTarget = (a.speed + gap * 0.25).coerceIn(a.speed * 0.6, a.speed * 1.4)
            // At a 0.2 s frame, 30% of the speed difference is closed. Frames of 0.67 s or longer
            // jump straight to vTarget.
            val rate = minOf(1.0, 1.5 * elapsedFrame)
            shownSpeed += (vTarget - shownSpeed) * rate
            // Never run more than 1.3 s of anchor travel ahead of the anchor,
            // never move backwards because of that cap, and stay on the route.
            val minSpeed = anchorAlong + a.speed * 1.3
            val slewed = (shownAlong + shownSpeed * elapsedFrame).coerceAtMost(maxOf(minSpeed, shownAlong))
            shownAlong = minOf(slewed, cum.last())
        }

        // Map shownAlong to its segment and point.
        var i = 0
        // Stops at pts.size - 2 so that pts[i + 1] is valid.
        while (i < pts.size - 2 && cum[i + 1] < shownAlong) i++
        val segLen = cum[i + 1] - cum[i]
        val t = if (segLen > 0) ((shownAlong - cum[i]) / segLen).coerceIn(0.0, 1.0) else 0.0
        val posu = Geo.interpolate(pts[i], pts[i + 1], t)   // always on the route
        return Prediction(posu, segBearing[i], shownAlong - anchorAlong, i)
    }

    /** Ahead polyline starting at prediction (without jumping back). */
    fun aheadFrom(p: Prediction): List<LatLng> = listOf(p.point) + pts.subList((p.segIndex + 1).coerceAtMost(pts.size - 1), pts.size)

    data class Prediction(val point: LatLng, val bearing: Double,
                          val metersAhead: Double, val segIndex: Int = 0)

    private fun finish(
        fix: Fix, seg: Int, displayed: LatLng, geomAlong: Double,
        offDistance: Double, offRoute: Boolean, segBearing: Double?,
        segPoint: LatLng = displayed
    ): NavState {
        // Convert the geometry distance to the route's reported distance.
        val scale = route.distance / geomLength
        val curPos = geomAlong * scale
        val distRem = (route.distance - curPos).coerceAtLeast(0.0)
        // Next non-depart step starting more than 5 m ahead; else the last step.
        var maneuver: Step? = null
        var toManeuver = distRem
        var stepStart = 0.0
        for (s in route.steps) {
            // stepStart is the cumulative start of step s. A step starting within 5 m ahead counts
            // as already reached.
            if (s.maneuver != Maneuver.DEPART && stepStart > curPos + 5) {
                maneuver = s
                toManeuver = stepStart - curPos
                break
            }
            stepStart += s.distance
        }
        // With nothing ahead, the last step is used and toManeuver stays at distRem.
        if (maneuver == null) maneuver = route.steps.lastOrNull()
        val remaining = (route.distance - curPos).coerceAtLeast(0.0)
        val frac = if (route.distance > 0) remaining / route.distance else 0.0
        val ahead = if (pts.isEmpty()) emptyList()  // no points: nothing ahead
                    else listOf(segPoint) + pts.subList((seg + 1).coerceAtMost(pts.size - 1), pts.size)
        return NavState(maneuver, toManeuver, distRem, route.duration * frac,
            displayed, ahead, offRoute,
            Geo.distance(fix.pos, destination) < maxOf(25.0, fix.accuracy.toDouble()), segBearing, offDistance)
            .also { last = it }
    }

    companion object {
        const val OFF_ROUTE_READINGS = 3
        const val MAX_PREDICT_S = 1.3
        const val MAX_PREDICT_M = 45.0
    }
}
