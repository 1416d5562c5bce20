/*
 * Tests the ride detail screen against a ride written straight into VehicleStore: one index entry
 * plus a track file named after the ride id. open passes the id by intent and idles the looper;
 * mapOf, style and features then reach the MapLibre style and its GeoJSON sources through private
 * fields, so the drawn route and markers can be checked. Further tests cover rename and delete
 * saved to storage, an unknown id and a track that cannot be read.
 */
package com.fenvanor.dashride.ui

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import app.trip.Ride
import app.trip.VehicleStore
import com.fenvanor.dashride.ui.TripKit.app
import com.fenvanor.dashride.ui.TripKit.card
import com.fenvanor.dashride.ui.TripKit.texts
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RideDetailActivityTest {
    @After fun reset() = TripKit.reset()

    /**
     * The ride id is a start time in epoch milliseconds; the file name and the intent extra both
     * use it.
     */
    private val id = 1_700_000_000_000L

    /** A ride stored as TripRecorder stores it: the index entry and its track [lat, lon, km/h, s]. */
    private fun store(track: String? = "[[6.20,-75.57,10,0],[6.21,-75.57,50,60],[6.22,-75.56,90,120],[6.23,-75.55,30,180]]") {
        // The end is 2,700,000 ms after the start, shown as a 45 min duration; 1800 s moving is
        // shown as 30 min.
        VehicleStore.saveTripRecords(app, arrayListOf(Ride(id, id + 2_700_000, "Paseo", 12.3f, 1800, 92.4f,
            6.215, -75.565, 7200, 8, 5, 12345.2f, 12357.6f)))
        // A null track writes no file at all.
        if (track != null) File(VehicleStore.getRecordsDir(app), "$id.json").writeText(track)
    }

    private fun open(rideId: Long = id): ActivityController<RideDetailActivity> =
        Robolectric.buildActivity(RideDetailActivity::class.java, Intent().putExtra("id", rideId)).setup()
            .also { ShadowLooper.idleMainLooper() }

    /**
     * The callback from getMapAsync runs during the looper idle, so the map is set before it is
     * returned.
     */
    private fun mapOf(a: RideDetailActivity): MapLibreMap {
        var map: MapLibreMap? = null
        a.mapView.getMapAsync { map = it }
        ShadowLooper.idleMainLooper()
        return map!!
    }

    /**
     * Style is read from a private field because the test needs the already loaded style without
     * waiting for a callback.
     */
    private fun style(map: MapLibreMap) =
        MapLibreMap::class.java.getDeclaredField("style").apply { isAccessible = true }.get(map) as Style

    private fun features(style: Style, source: String): FeatureCollection =
        GeoJsonSource::class.java.getDeclaredField("geoJson").apply { isAccessible = true }
            .get(style.getSource(source)) as FeatureCollection

    @Test fun detailShowsTheStatsAndTheRouteColouredBySpeedWithItsMarkers() {
        store()
        val a = open().get()
        val root = a.window.decorView
        assertEquals("Paseo", texts(root)[0])
        // Promedio is the distance over moving time: 12.3 km in 0.5 h is 24.6, shown as 24. Vel.
        // máxima 92.4 is shown as 92, and the odometer 12345.2 and 12357.6 are shown as 12.345 and
        // 12.358.
        assertEquals(listOf("Distancia", "12,3 km", "Duración", "45 min", "En movimiento", "30 min",
            "Vel. máxima", "92 km/h", "Promedio", "24 km/h", "RPM máx", "7,200",
            "Gasolina", "8/8 → 5/8", "Odómetro", "12.345 → 12.358"), texts(card(root, "Distancia")))

        val map = mapOf(a)
        val style = style(map)
        assertEquals(listOf("ruta-borde", "ruta-linea", "marcas"), style.layers.map(Layer::getId))
        // One segment per pair of points, each with the mean of its two speeds.
        val route = features(style, "ruta").features()!!
        // Speeds 10, 50, 90 and 30 give segment means (10+50)/2=30, (50+90)/2=70 and (90+30)/2=60.
        assertEquals(listOf(30.0, 70.0, 60.0), route.map { it.getNumberProperty("v").toDouble() })
        val marks = features(style, "marcas").features()!!.associate {
            it.getStringProperty("k") to (it.geometry() as Point).let { p -> p.latitude() to p.longitude() }
        }
        // The max marker sits at the position stored on the ride (6.215, -75.565), not at a point
        // of the track.
        assertEquals(mapOf("ini" to (6.20 to -75.57), "fin" to (6.23 to -75.55), "max" to (6.215 to -75.565)), marks)
        // The camera is fitted to the route.
        assertEquals(6.215, map.cameraPosition.target!!.latitude, 1e-6)
        // The centre of the track's bounds: latitude (6.20+6.23)/2 = 6.215 and longitude
        // (-75.57-75.55)/2 = -75.56.
        assertEquals(-75.56, map.cameraPosition.target!!.longitude, 1e-6)
    }

    @Test fun renameAndDeleteAreSaved() {
        store()
        val controller = open()
        TripKit.click(controller.get().window.decorView, "Ponerle nombre")
        val rename = TripKit.dialog() as AlertDialog
        assertEquals("Paseo", TripKit.fields(rename).single().text.toString())
        // The name is entered with spaces around it; the saved and shown name must be trimmed.
        TripKit.fields(rename).single().setText("  Ruta al mar ")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Ruta al mar", VehicleStore.loadTripRecords(app).single().name)
        // Renaming keeps the other fields, such as the distance.
        assertEquals(12.3f, VehicleStore.loadTripRecords(app).single().km)
        assertEquals("Ruta al mar", texts(controller.get().window.decorView)[0])

        val shown = controller.get()
        TripKit.click(shown.window.decorView, "Borrar recorrido")
        val confirm = TripKit.dialog() as AlertDialog
        assertTrue(texts(confirm.window!!.decorView).contains("No se puede recuperar."))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(VehicleStore.loadTripRecords(app).isEmpty())
        // Deleting removes both the index entry and the track file, then finishes the screen.
        assertFalse(File(VehicleStore.getRecordsDir(app), "$id.json").exists())
        assertTrue(shown.isFinishing)
    }

    @Test fun anUnknownIdClosesTheScreenAndAnUnreadableTrackDrawsNoRoute() {
        // The second point has only two values, so the track cannot be read as the route.
        store(track = "[[6.20,-75.57,10,0],[6.21,-75.57]]")
        val unknown = open(id + 1).get()
        assertTrue(unknown.isFinishing)
        // The screen finishes before it creates its map view.
        assertNull(unknown.mapView)

        val a = open().get()
        assertFalse(a.isFinishing)
        assertTrue(texts(a.window.decorView).contains("12,3 km"))
        // Stats still come from the index, but no map layers are added.
        assertTrue(style(mapOf(a)).layers.isEmpty())
    }
}
