/*
 * Turns a free-text query into up to eight Place results from the Nominatim search endpoint,
 * optionally biased toward a nearby position; each JSON result yields a display name, coordinates
 * and a locality.
 */
package com.fenvanor.dashride.nav

import java.net.URLEncoder
import java.util.Locale

import org.json.JSONArray

/** Geocoding via the Nominatim (OpenStreetMap) search API. */
object Nominatim {
    suspend fun search(query: String, near: LatLng?): List<Place> {
        val q = URLEncoder.encode(query, "UTF-8")
        // Box order is west, north, east, south; near lat 4.6, lon -74.1 gives
        // viewbox=-74.6000,5.1000,-73.6000,4.1000, and Locale.US keeps dot decimals.
        val bias = near?.let {
            // view box ±0.5° around current position biases results
            "&viewbox=%.4f,%.4f,%.4f,%.4f".format(Locale.US,
                it.lon - 0.5, it.lat + 0.5, it.lon + 0.5, it.lat - 0.5)
        }.orEmpty()
        // Limit results to Colombia when inColombia(near) holds.
        val country = if (inColombia(near)) "&countrycodes=co" else ""
        val url = "https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1&limit=8&q=$q$bias$country"
        val json = Http.getAwait(url, 8000).toString(Charsets.UTF_8)
        val arr = JSONArray(json)
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Takes the first non-blank of city, town, village or municipality; empty when
                // there is none.
                val locality = o.optJSONObject("address")?.let { a ->
                    listOf("city", "town", "village", "municipality").firstNotNullOfOrNull {
                        a.optString(it).takeIf(String::isNotBlank)
                    }
                }.orEmpty()
                // A missing or non-numeric lat or lon throws and fails the whole search.
                add(Place(o.getString("display_name"),
                    LatLng(o.getString("lat").toDouble(), o.getString("lon").toDouble()),
                    locality))
            }
        }
    }
}
