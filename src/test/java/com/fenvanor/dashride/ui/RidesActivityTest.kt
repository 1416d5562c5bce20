/*
 * Tests the rides list: rides saved to VehicleStore in shuffled order must be listed newest first
 * under week and month total cards, a tapped ride opens its detail by id, and an empty store shows
 * zero totals and a hint. Week and month bounds come from the system zone and the current date, so
 * the month total is computed from the same rides instead of being fixed.
 */
package com.fenvanor.dashride.ui

import app.trip.Ride
import app.trip.VehicleStore
import com.fenvanor.dashride.ui.TripKit.app
import com.fenvanor.dashride.ui.TripKit.card
import com.fenvanor.dashride.ui.TripKit.texts
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RidesActivityTest {
    @After fun reset() = TripKit.reset()

    /**
     * Every ride lasts 45 minutes and has a top speed of 88.6, shown as 88 km/h; location, engine
     * speed, fuel and odometer values are null.
     */
    private fun ride(id: Long, km: Float, movingS: Long, name: String = "") =
        Ride(id, id + 45 * 60_000, name, km, movingS, 88.6f, null, null, null, null, null, null, null)

    private fun start() = Robolectric.buildActivity(RidesActivity::class.java).setup().get()

    @Test fun storedRidesAreListedNewestFirstWithWeekAndMonthTotals() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Monday 00:00 in the local zone, the start the week card counts from.
        val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant().toEpochMilli()
        val monthStart = today.withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val now = System.currentTimeMillis()
        // The first two rides fall in this week and the third ends a minute before it; the fourth
        // is a day before the 1st, outside the month. minOf keeps the second ride in the past and
        // older than the first, even early on a Monday.
        val rides = listOf(
            ride(now - 60_000, 12.3f, 1800, "Paseo a Guatapé"),
            ride(minOf(weekStart + 60_000, now - 30_000), 20f, 3600),
            ride(weekStart - 60_000, 5f, 600),
            ride(monthStart - 86_400_000, 100f, 7200))
        // The store gets the rides shuffled, so newest-first ordering has to come from the screen.
        VehicleStore.saveTripRecords(app, ArrayList(rides.shuffled()))

        // Week card: 12.3 + 20 = 32.3 km shown as 32, and 1800 + 3600 s = 1 h 30 min over 2 trips.
        val root = start().window.decorView
        // Week: the two rides since Monday 00:00. Month: those since the 1st at 00:00.
        assertEquals(listOf("Esta semana", "Km", "32", "En la moto", "1 h 30 min", "Viajes", "2"),
            texts(card(root, "Esta semana")))
        // Whether the rides from before Monday fall in this month depends on today's date, so the
        // expected month total uses the same filter.
        val month = rides.filter { it.id >= monthStart }
        assertEquals(listOf("Km", Math.round(month.sumOf { it.km.toDouble() }).toString()),
            texts(card(root, "Este mes")).subList(1, 3))
        assertEquals(month.size.toString(), texts(card(root, "Este mes")).last())

        val all = texts(root)
        // Everything after the month card's last label, Viajes, is the list of rides.
        val listed = all.subList(all.lastIndexOf("Viajes") + 1, all.size)
        assertEquals(listOf("Distancia", "12,3 km", "Duración", "45 min", "Máx", "88 km/h"),
            listed.subList(2, 8))
        assertEquals("Paseo a Guatapé", listed[1])
        // Newest first; a ride without a name has no title line.
        assertEquals(listOf("12,3 km", "20,0 km", "5,0 km", "100,0 km"), listed.filter { it.endsWith(" km") && it.contains(",") })
        // Each of the four rides shows a Distancia label, and only the named one has a title.
        assertEquals(4, listed.count { it == "Distancia" })
        assertEquals(1, listed.count { it == "Paseo a Guatapé" })
    }

    @Test fun tappingARideOpensItsDetailAndBackCloses() {
        val id = System.currentTimeMillis() - 3_600_000
        VehicleStore.saveTripRecords(app, arrayListOf(ride(id, 7.5f, 900, "Al trabajo")))
        val rides = start()
        // The row is the first clickable view whose texts include the ride name.
        TripKit.views(rides.window.decorView).first { it.isClickable && "Al trabajo" in texts(it) }.performClick()
        val next = shadowOf(rides).nextStartedActivity
        assertEquals(RideDetailActivity::class.java.name, next.component!!.className)
        // The detail is opened with the ride's id as the id extra.
        assertEquals(id, next.getLongExtra("id", 0))

        assertFalse(rides.isFinishing)
        TripKit.views(rides.window.decorView).first { it.contentDescription == "Volver" }.performClick()
        assertTrue(rides.isFinishing)
    }

    @Test fun withoutRidesTheTotalsAreZeroAndTheHintShows() {
        val root = start().window.decorView
        // With no rides every total is zero and the time is shown as 0 min.
        assertEquals(listOf("Esta semana", "Km", "0", "En la moto", "0 min", "Viajes", "0"), texts(card(root, "Esta semana")))
        assertTrue(texts(root).contains(
            "Todavía no hay recorridos. Conecta la moto y sal a rodar: el viaje se guarda solo cuando la apagas."))
    }
}
