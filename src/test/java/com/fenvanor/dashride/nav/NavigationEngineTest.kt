package com.fenvanor.dashride.nav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationEngineTest {
    // A 500 m east leg, a left turn at B, then 500 m north to C. The route reports twice the
    // geometry length (2000 m, 200 s), so every reported distance is scaled by 2.
    private val a = LatLng(4.6, -74.1)
    private val b = Geo.offset(a, 500.0, 90.0)
    private val c = Geo.offset(b, 500.0, 0.0)
    private val left = Step(b, Maneuver.LEFT, 0, "Norte", 1000.0, 100.0)
    private val arrive = Step(c, Maneuver.ARRIVE, 0, "", 0.0, 0.0)
    private val route = Route(listOf(a, b, c),
        listOf(Step(a, Maneuver.DEPART, 0, "Este", 1000.0, 100.0), left, arrive), 2000.0, 200.0)
    private val nav = NavigationEngine(route, c)
    private var t = 0L

    /** Point [along] metres along the geometry, [south] metres off to the south. */
    private fun at(along: Double, south: Double = 0.0) =
        if (along <= 500) Geo.offset(Geo.offset(a, along, 90.0), south, 180.0) else Geo.offset(b, along - 500, 0.0)
    private fun fix(p: LatLng, acc: Float = 10f) = Fix(p, acc, 0f, null, ++t)

    @Test fun progressGivesNextManeuverAndRemainingDistanceAndTime() {
        var s = nav.update(fix(at(200.0)))
        assertEquals(left, s.next)
        assertEquals(600.0, s.distanceToNext, 1.0)
        assertEquals(1600.0, s.remainingDistance, 1.0)
        assertEquals(160.0, s.remainingTime, 0.1)
        // A maneuver less than 5 m (reported) ahead counts as reached.
        s = nav.update(fix(at(499.0)))
        assertEquals(arrive, s.next)
        assertEquals(1002.0, s.distanceToNext, 1.0)
        s = nav.update(fix(at(600.0)))
        assertEquals(arrive, s.next)
        assertEquals(800.0, s.distanceToNext, 1.0)
        assertEquals(800.0, s.remainingDistance, 1.0)
        assertEquals(80.0, s.remainingTime, 0.1)
    }

    @Test fun offRouteNeedsThreeFreshReadingsBeyondTheThresholdAndHoldsProgress() {
        nav.update(fix(at(200.0)))
        assertFalse(nav.update(fix(at(250.0, 100.0))).offRoute)
        val second = fix(at(260.0, 100.0))
        assertFalse(nav.update(second).offRoute)
        assertFalse(nav.update(second).offRoute)                 // a repeated fix is not a new reading
        // 27 m lies between 0.8x and 1x the 30 m threshold: it neither counts nor resets.
        val band = nav.update(fix(at(270.0, 27.0)))
        assertFalse(band.offRoute)
        val farPos = at(280.0, 100.0)
        val off = nav.update(fix(farPos))
        assertTrue(off.offRoute)
        assertEquals(farPos, off.snapped)
        assertEquals(band.remainingDistance, off.remainingDistance, 1e-9)   // progress held
        val back = nav.update(fix(at(290.0, 5.0)))
        assertFalse(back.offRoute)
        assertEquals(2000.0 - 580.0, back.remainingDistance, 1.0)
    }

    @Test fun offRouteThresholdGrowsWithAccuracyAndNearATurn() {
        // 45 m off: beyond 30 m, but within 2 x 25 m accuracy.
        repeat(3) { assertFalse(nav.update(fix(at(200.0 + it, 45.0), acc = 25f)).offRoute) }
        // 38 m off within 45 m of the left turn: 30 m plus 15 m slack.
        val other = NavigationEngine(route, c)
        repeat(3) { assertFalse(other.update(fix(at(490.0 + it, 38.0))).offRoute) }
    }

    @Test fun arrivalIsWithin25mOfTheDestinationOrTheFixAccuracy() {
        assertTrue(nav.update(fix(at(980.0))).arrived)
        assertFalse(nav.update(fix(at(960.0))).arrived)
        assertTrue(nav.update(fix(at(960.0), acc = 50f)).arrived)
    }
}
