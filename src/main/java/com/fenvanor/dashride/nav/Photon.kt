/*
 * Geocodes free text through the Photon API and converts each GeoJSON feature into a Place with a
 * comma-joined label, a position and a city. A known position adds location bias parameters, and a
 * bounding box is added only when inColombia(near) holds. The vs helper turns missing or blank
 * properties into null, so the ?: chains fall through to the next field.
 */
package com.fenvanor.dashride.nav

import java.util.ArrayList
import org.json.JSONObject

/** Geocodificador online (Photon, datos OSM): sesgado a la posición
 *  (location_bias_scale) y acotado a Colombia cuando [near] cae en el país. */
object Photon {

    /** Hasta 10 resultados de Photon para [query]. */
    suspend fun search(query: String, near: LatLng?): List<Place> {
        val q = java.net.URLEncoder.encode(query, "UTF-8")
        val bias = if (near != null)
            String.format(java.util.Locale.US, "&lat=%.5f&lon=%.5f&location_bias_scale=0.4",
                near.lat, near.lon) else ""
        // Photon takes bbox as minLon,minLat,maxLon,maxLat.
        val box = if (inColombia(near)) "&bbox=-79.2,-4.3,-66.8,12.6" else ""
        val url = "https://photon.komoot.io/api/?q=$q&limit=10$bias$box"
        val r = Http.getAwait(url, 6000)
        val feats = JSONObject(String(r)).getJSONArray("features")
        val out = ArrayList<Place>()
        for (i in 0 until feats.length()) {
            val f = feats.getJSONObject(i)
            val p = f.getJSONObject("properties")
            val c = f.getJSONObject("geometry").getJSONArray("coordinates")
            // Street and house number join with a space, for example "Calle 10" and "5" give
            // "Calle 10 5". The result is null when both are absent.
            val street = listOfNotNull(p.vs("street"), p.vs("housenumber")).joinToString(" ").ifBlank { null }
            // The chain ends with the raw query, so a name always exists.
            val name = p.vs("name") ?: street ?: p.vs("city") ?: query
            val city = p.vs("city") ?: p.vs("county") ?: ""
            // distinct() drops repeated parts, such as a district equal to the state.
            val admin = listOfNotNull(
                name,
                if (street != name) street else null,
                p.vs("district") ?: p.vs("locality"),
                if (city.isNotBlank() && city != name) city else null,
                p.vs("state")
            ).distinct().joinToString(", ")
            // GeoJSON coordinates are lon,lat, so indices 1 and 0 are swapped.
            out.add(Place(admin, LatLng(c.getDouble(1), c.getDouble(0)), city))
        }
        return out
    }

    /**
     * optString returns "" for missing keys, so both missing and blank values become null.
     */
    private fun JSONObject.vs(k: String): String? =
        optString(k).ifBlank { null }
}
