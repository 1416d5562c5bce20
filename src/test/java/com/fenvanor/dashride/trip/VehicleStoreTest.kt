/*
 * Checks how VehicleStore saves and reads back rides, fuel fills, maintenance items and the last
 * vehicle snapshot in the Robolectric app's files, and how it grades maintenance by odometer. Each
 * test either writes through the store or plants raw JSON in the file it reads. It then compares
 * what the loaders return, so the tests pin both the stored keys and the defaults used for absent
 * or bad entries.
 */
package com.fenvanor.dashride.trip

import app.trip.FuelFill
import app.trip.FuelSnapshot
import app.trip.MaintenanceItem
import app.trip.MaintenanceStatus
import app.trip.Ride
import app.trip.VehicleStore
import com.fenvanor.dashride.ui.TripKit.app
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VehicleStoreTest {
    /**
     * Builds a ride that ends 60 s after [id]. With a null [lat] both vmax coordinates are null.
     * rpmMax and odoIni are always null, so the test can see absent values written as missing
     * keys.
     */
    private fun ride(id: Long, lat: Double?) =
        Ride(id, id + 60_000, "", 3.5f, 50, 61.0f, lat, lat?.let { -75.5 }, null, 7, 6, null, 200.5f)

    @Test fun ridesReadBackNewestFirstWithTheirMissingValuesAndOneBadEntryEmptiesTheAlbum() {
        // Saved out of order (1 000, 3 000, 2 000), so the read-back order shows that the loader
        // sorts by id, newest first.
        VehicleStore.saveTripRecords(app, arrayListOf(ride(1_000, null), ride(3_000, 6.25), ride(2_000, null)))
        val index = JSONArray(File(VehicleStore.getRecordsDir(app), "index.json").readText())
        // Missing values are written as missing keys.
        val oldest = (0 until 3).map { index.getJSONObject(it) }.single { it.getLong("id") == 1_000L }
        assertTrue(!oldest.has("vmaxLat") && !oldest.has("rpmMax") && !oldest.has("odoIni") && oldest.has("odoFin"))

        val read = VehicleStore.loadTripRecords(app)
        assertEquals(listOf(3_000L, 2_000L, 1_000L), read.map { it.id })
        with(read[0]) {
            assertEquals(listOf<Any?>(63_000L, "", 3.5f, 50L, 61.0f, 6.25, -75.5, null, 7, 6, null, 200.5f),
                listOf(end, name, km, movingSeconds, vmax, vmaxLat, vmaxLon, rpmMax, gasIni, gasFin, odoIni, odoFin))
        }
        assertNull(read[1].vmaxLat)

        // The second entry lacks fin, mov and vmax. One such entry makes the whole list read as
        // empty instead of being skipped.
        File(VehicleStore.getRecordsDir(app), "index.json").writeText(
            "[{\"id\":1,\"fin\":2,\"km\":1.5,\"mov\":9,\"vmax\":30},{\"id\":5,\"km\":2}]")
        assertTrue(VehicleStore.loadTripRecords(app).isEmpty())
    }

    @Test fun fuelFillsReadBackOldestFirstAndAFillStoredWithoutFullCountsAsFull() {
        // Stored newest first, but the loader returns fills by time ascending, so 4 000 comes
        // before 5 000.
        VehicleStore.saveTrips(app, arrayListOf(FuelFill(5_000, 1300.5f, 2.25f, null, false), FuelFill(4_000, 1000f, 2f, 45000f, true)))
        assertEquals(listOf(FuelFill(4_000, 1000f, 2f, 45000f, true), FuelFill(5_000, 1300.5f, 2.25f, null, false)),
            VehicleStore.loadTrips(app))
        // A raw entry with no full key and no fourth value reads as a full fill whose fourth field
        // is null.
        File(app.filesDir, "tanqueadas.json").writeText("[{\"t\":9,\"odo\":10,\"gal\":1.5}]")
        assertEquals(listOf(FuelFill(9, 10f, 1.5f, null, true)), VehicleStore.loadTrips(app))
    }

    @Test fun maintenanceKeepsTheStandardItemsWithTheSavedIntervalsAndLastService() {
        File(app.filesDir, "mantenimiento.json").writeText(
            "[{\"id\":\"aceite\",\"cada\":2500,\"ultimo\":9000},{\"id\":\"filtro\",\"cada\":0,\"ultimo\":null},{\"id\":\"otro\",\"cada\":100}]")
        // Only the four standard items come back, in a fixed order. aceite takes its saved
        // interval and last service, filtro's zero interval leaves the 6000 default, and the
        // unknown otro entry is dropped.
        assertEquals(listOf("aceite 2500 9000.0", "transmision 6000 null", "filtro 6000 null", "correa 12000 null"),
            VehicleStore.loadMaintenance(app).map { "${it.id} ${it.interval} ${it.last}" })

        // Updating correa by its id changes only that item's interval and last service.
        VehicleStore.INSTANCE.updateMaintenance(app, MaintenanceItem("correa", "Correa (revisar)", 10000, 500f))
        assertEquals(listOf("aceite 2500 9000.0", "transmision 6000 null", "filtro 6000 null", "correa 10000 500.0"),
            VehicleStore.loadMaintenance(app).map { "${it.id} ${it.interval} ${it.last}" })
    }

    @Test fun maintenanceIsDueAtTheIntervalAndSoonInItsLastTenth() {
        val oil = MaintenanceItem("aceite", "Aceite de motor", 3000, 10000f)
        fun at(odometer: Float?) = VehicleStore.getMaintenanceStatus(oil, odometer).let { it.first to it.second }
        // Service falls due at 10 000 + 3 000 = 13 000. At 12 699 there are 301 left, more than
        // the last tenth of 300, so the status is OK. At 12 700 exactly 300 are left and it turns
        // SOON.
        assertEquals(301 to MaintenanceStatus.OK, at(12699f))
        assertEquals(300 to MaintenanceStatus.SOON, at(12700f))
        assertEquals(0 to MaintenanceStatus.DUE, at(13000f))
        // Past the due point the remaining count goes negative and the status stays DUE.
        assertEquals(-250 to MaintenanceStatus.DUE, at(13250f))
        // With no odometer, or with no last service on the item, neither the count nor the status
        // can be worked out.
        assertEquals(null to MaintenanceStatus.UNKNOWN, at(null))
        assertEquals(null to MaintenanceStatus.UNKNOWN,
            VehicleStore.getMaintenanceStatus(MaintenanceItem("correa", "Correa", 12000, null), 5000f).let { it.first to it.second })
    }

    @Test fun aSnapshotKeepsEarlierValuesForWhatANewOneLacks() {
        assertNull(VehicleStore.loadSnapshot(app))
        VehicleStore.saveSnapshot(app, FuelSnapshot(1_000, 12000.5f, 10f, 2f, 6, 13.8f, 6.2, -75.5))
        // This snapshot carries only time and tankA. Loading returns those two new values merged
        // over the first snapshot's other values.
        VehicleStore.saveSnapshot(app, FuelSnapshot(2_000, null, 11f, null, null, null, null, null))
        with(VehicleStore.loadSnapshot(app)!!) {
            assertEquals(listOf<Any?>(2_000L, 12000.5f, 11f, 2f, 6, 13.8f, 6.2, -75.5),
                listOf(time, odometer, tankA, tankB, fuel, voltage, lat, lon))
        }
    }
}
