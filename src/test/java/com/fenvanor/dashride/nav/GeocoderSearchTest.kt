package com.fenvanor.dashride.nav

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.web.HostRouter

/** Geocoder.search against the Photon, Nominatim and Overpass stand-ins: the crossing pin and the cache. */
@RunWith(RobolectricTestRunner::class)
class GeocoderSearchTest {
    private val web = HostRouter.server()
    private val here = LatLng(4.629600, -74.075050)   // Calle 45 with Carrera 13

    private fun search(q: String, near: LatLng? = here): List<List<Place>> {
        val updates = mutableListOf<List<Place>>()
        runBlocking { Geocoder.search(q, near) { updates += it } }
        return updates
    }

    private fun asked() = web.requests().count { it.host != "license-db.example" }

    @Test fun anAddressShowsTheStreetsThenPinsTheCrossingAndDropsWhatLiesOnIt() {
        web.clearLog()
        val updates = search("cl 45 #13-20")
        assertEquals(listOf("Calle 45", "Estación de Servicio Terpel Calle 45", "Parque de los Novios"),
            updates.first().map { it.name.substringBefore(',') })
        val pinned = updates.last().first()
        assertEquals(Place("Calle 45 # 13-20, cruce con Carrera 13", here, exact = true), pinned)
        // The fuel station 5 m from the crossing goes; the street's middle, 1.1 km away, stays.
        assertEquals(listOf("Calle 45", "Parque de los Novios"), updates.last().drop(1).map { it.name.substringBefore(',') })
        assertEquals(listOf("photon.komoot.io", "overpass-api.de"), web.requests().map { it.host }.sorted().reversed())
    }

    @Test fun resultsAreCachedPerQueryAndAreaForFortyQueriesButEmptyOnesAreNot() {
        search("Museo")
        web.clearLog()
        // Same words however written, and a bias point in the same 0.01° cell: no service asked.
        assertEquals(1, search("  museo ", LatLng(4.6301, -74.0751)).size)
        assertNotNull(Geocoder.cached("MUSEO", here))
        assertEquals(0, asked())
        search("museo", LatLng(4.6450, -74.0750))
        assertEquals(1, asked())
        // Nothing found is asked again every time.
        repeat(2) { search("xyzzy") }
        assertEquals(1 + 4, asked())
        // Forty entries at most: a new one pushes out the one least recently used.
        val cells = (0..40).map { LatLng(4.50 + it * 0.01, -74.10) }
        cells.take(40).forEach { search("parque", it) }
        assertNotNull(Geocoder.cached("parque", cells[0]))
        search("parque", cells[40])
        assertNotNull(Geocoder.cached("parque", cells[0]))
        assertNull(Geocoder.cached("parque", cells[1]))
    }
}
