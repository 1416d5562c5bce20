/*
 * Checks Geocoder.rank on places laid out due east of a fixed point with Geo.offset. Same-named
 * places close together are merged. Name matches are ordered by strength. Distance to the bias
 * point decides the rest, unless the query names the place's city.
 */
package com.fenvanor.dashride.nav

import org.junit.Assert.assertEquals
import org.junit.Test

class GeocoderRankTest {
    private val here = LatLng(4.6, -74.1)
    private fun place(name: String, m: Double = 0.0, city: String = "", exact: Boolean = false) =
        Place(name, Geo.offset(here, m, 90.0), city, exact)

    @Test fun sameFoldedNameWithin50mIsOnePlaceAndTheFirstIsKept() {
        val first = place("Calle 10")
        // CALLE 10. folds to the same name as the first place 40 m away, so it is dropped. The
        // copy at 120 m lies beyond 50 m and stays. Calle 11 is a different name.
        val ranked = Geocoder.rank(listOf(first, place("CALLE 10.", 40.0), place("Calle 10", 120.0),
            place("Calle 11", 10.0)), "calle 10", null)
        assertEquals(listOf(first.location, Geo.offset(here, 120.0, 90.0), Geo.offset(here, 10.0, 90.0)),
            ranked.map { it.location })
    }

    @Test fun exactThenSameNameThenPrefixThenContainsThenAllWordsThenTheRest() {
        val expected = listOf("Calle 5 con Carrera 7", "Plaza Central, Bogotá", "Plaza Central Norte",
            "Gran Plaza Central", "Central de la Plaza", "Parque Central")
        // The list is reversed so input order alone cannot give the expected order. Only the first
        // place is flagged exact.
        val list = expected.mapIndexed { i, n -> place(n, exact = i == 0) }.reversed()
        assertEquals(expected, Geocoder.rank(list, "plaza central", null).map { it.name })
    }

    @Test fun nearerPlacesWinUnlessTheQueryNamesTheirCity() {
        val far = place("Calle 10", 20_000.0, city = "Medellín"); val near = place("Calle 10", 500.0, city = "Bogotá")
        assertEquals(listOf(near, far), Geocoder.rank(listOf(far, near), "Calle 10", here))
        val farCity = place("Calle 10", 240_000.0, city = "Medellín")
        // Medellin without an accent still matches the city Medellín, which lifts a place 240 km
        // away above one 500 m away.
        assertEquals(listOf(farCity, near), Geocoder.rank(listOf(near, farCity), "Calle 10, Medellin", here))
    }
}
