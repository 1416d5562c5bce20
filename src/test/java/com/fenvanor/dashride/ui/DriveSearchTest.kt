/*
 * Drives the Drive tab of a Robolectric-built MainActivity through the Drive helper and checks its
 * place search, recent places and map long press. Input goes in by typing or by the editor's
 * search action. Results are read back from the suggestion rows, from the web request log and from
 * Recents or Bike.state. The tests share the web log, the failing-host switches, the Recents
 * storage and Bike.state. They lean on Drive.reset after each test, and on waitUntil and settle to
 * let the debounce and the network calls finish before asserting.
 */
package com.fenvanor.dashride.ui

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.fenvanor.dashride.R
import com.fenvanor.dashride.link.Bike
import com.fenvanor.dashride.nav.LatLng
import com.fenvanor.dashride.nav.Place
import com.fenvanor.dashride.nav.Recents
import com.fenvanor.dashride.ui.Drive.map
import com.fenvanor.dashride.ui.Drive.listeners
import com.fenvanor.dashride.ui.Drive.pickRow
import com.fenvanor.dashride.ui.Drive.rows
import com.fenvanor.dashride.ui.Drive.shown
import com.fenvanor.dashride.ui.Drive.text
import com.fenvanor.dashride.ui.Drive.web
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.maplibre.android.geometry.LatLng as MapLatLng

/** The Drive tab's search box, recents and map long press, from MainActivity against the web stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DriveSearchTest {
    @After fun tearDown() = Drive.reset()

    /**
     * Matches on "q=<text>&" with the ampersand, so photon("par") does not also count the requests
     * for "parq" or "parque"; the q parameter must be followed by another one.
     */
    private fun photon(q: String) = web.requests("photon.komoot.io").filter { "q=$q&" in it.query }

    @Test fun typingSearchesAfterAQuarterSecondPauseAndListsSevenPlacesWithDistance() {
        val main = Drive.open()
        val input = main.findViewById<EditText>(R.id.searchInput)
        // Three edits in a row: each new text should restart the pause, so only "parque" may ever
        // be searched.
        listOf("par", "parq", "parque").forEach { input.setText(it) }
        // 200 ms is still under the quarter-second pause, so the next line expects no request for
        // any of the three texts yet.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        assertEquals(0, photon("par").size + photon("parq").size + photon("parque").size)
        // Polls every 60 ms until the suggestions card appears, which only happens after the
        // debounced search has answered.
        Drive.waitUntil(stepMs = 60) { main.shown(R.id.suggestionsCard) }
        assertEquals(1, photon("parque").size)
        assertEquals(0, photon("par").size + photon("parq").size)
        val rows = main.rows()
        assertEquals(7, rows.size)
        // Each row is three strings, name, address and distance, so rows[0][2] is the distance
        // label of the first place.
        assertEquals(listOf("Parque Nacional", "Carrera 7 36-50, Bogotá", "1.0 km"), rows[0])
        // Every distance is a number followed by "m" or "km", as in "1.0 km".
        assertTrue(rows.all { it[2].matches(Regex("[0-9.]+ k?m")) })
    }

    @Test fun theSearchKeySearchesAtOnce() {
        val main = Drive.open()
        val input = main.findViewById<EditText>(R.id.searchInput)
        input.setText("museo")
        // The search action skips the pause, so no looper time is advanced before waiting for the
        // list.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Drive.waitUntil { main.shown(R.id.suggestionsCard) }
        assertEquals(listOf("Museo Nacional", "Museo del Oro"), main.rows().map { it[0] })
    }

    @Test fun underThreeLettersNothingIsSearchedAndNoResultOrFailingServicesLeaveNoList() {
        val main = Drive.open()
        val input = main.findViewById<EditText>(R.id.searchInput)
        // A full search first, so there is a list on screen that the two-letter text must then
        // remove.
        input.setText("hospital")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Drive.waitUntil { main.shown(R.id.suggestionsCard) }
        // Two letters: the old list goes and no service is asked.
        web.clearLog()
        input.setText("ho")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Drive.settle(300)
        assertFalse(main.shown(R.id.suggestionsCard))
        // Requests to the licence database host are left out because MainActivity's licence check
        // can reach it at any time, independent of the search.
        assertEquals(0, web.requests().count { it.host != "license-db.example" })
        // Nothing found: Photon, then Nominatim, and no list.
        input.setText("xyzzy")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Nominatim is only asked after Photon finds nothing, so its request marks the end of the
        // fallback chain.
        Drive.waitUntil { web.requests("nominatim.openstreetmap.org").isNotEmpty() }
        Drive.settle(300)
        assertEquals(1, photon("xyzzy").size)
        assertFalse(main.shown(R.id.suggestionsCard))
        // Photon failing: Nominatim's places are listed.
        web.setFailing("photon.komoot.io", true)
        input.setText("estadio")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Drive.waitUntil { main.shown(R.id.suggestionsCard) }
        // With Photon failing, the single row comes from Nominatim, with its longer
        // comma-separated address and a 2.0 km distance.
        assertEquals(listOf(listOf("Estadio El Campín", "57-60, Carrera 30, Bogotá, Colombia", "2.0 km")), main.rows())
        // Both failing: no list, and the app carries on.
        web.setFailing("nominatim.openstreetmap.org", true)
        input.setText("clinica")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Waits for the Nominatim request carrying "clinica", so the hidden-list check below runs
        // after both services have failed for this text.
        Drive.waitUntil { web.requests("nominatim.openstreetmap.org").any { "clinica" in it.query } }
        Drive.settle(300)
        assertFalse(main.shown(R.id.suggestionsCard))
    }

    @Test fun focusingTheEmptyBoxListsRecentsAndAPickedPlaceBecomesTheFirst() {
        val main = Drive.open()
        val ctx = main.applicationContext
        (1..9).forEach { Recents.add(ctx, Place("Sitio $it, Bogotá", LatLng(4.60 + it * 0.001, -74.07))) }
        val input = main.findViewById<EditText>(R.id.searchInput)
        assertFalse(main.shown(R.id.suggestionsCard))
        // Clearing and then requesting focus makes the box gain focus anew, which is what brings
        // up the recents list.
        input.clearFocus()
        input.requestFocus()
        ShadowLooper.idleMainLooper()
        // Nine were added and eight are kept, so "Sitio 1", the oldest, was dropped.
        assertEquals(8, Recents.load(ctx).size)
        // Eight recents are stored, but the list shows seven rows, "Sitio 9" down to "Sitio 3",
        // newest first.
        assertEquals((9 downTo 3).map { "Sitio $it" }, main.rows().map { it[0] })
        input.setText("torre")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Drive.waitUntil { main.rows().firstOrNull()?.get(0) == "Torre Colpatria" }
        main.pickRow("Torre Colpatria")
        // The box takes the short name, while the recent entry below keeps the name with its
        // address.
        assertEquals("Torre Colpatria", main.text(R.id.searchInput))
        // The picked place goes to the front and the previous newest, "Sitio 9", moves to second.
        assertEquals(listOf("Torre Colpatria, Carrera 7 24-89, Bogotá", "Sitio 9, Bogotá"),
            Recents.load(ctx).take(2).map { it.name })
        // Still eight: adding the picked place pushed out the oldest remaining entry.
        assertEquals(8, Recents.load(ctx).size)
    }

    @Test fun aLongPressOnTheMapPreviewsPuntoEnElMapaWithoutSavingIt() {
        val main = Drive.open()
        val target = MapLatLng(4.6320, -74.0780)
        // Reads the map's "longClickListeners" through the listeners helper; single() also checks
        // that exactly one long-click listener is registered.
        val handled = main.map().listeners<MapLibreMap.OnMapLongClickListener>("longClickListeners")
            .single().onMapLongClick(target)
        // true means the app consumed the long press.
        assertTrue(handled)
        ShadowLooper.idleMainLooper()
        assertEquals("Punto en el mapa", Bike.state.value.previewPlace?.name)
        // The MapLibre coordinates reach the app's own LatLng unchanged.
        assertEquals(LatLng(4.6320, -74.0780), Bike.state.value.previewPlace?.location)
        assertTrue(main.shown(R.id.previewSheet))
        assertEquals("Punto en el mapa", main.text(R.id.previewName))
        // A previewed map point must not be written to the recent places.
        assertTrue(Recents.load(main).none { it.name == "Punto en el mapa" })
    }
}
