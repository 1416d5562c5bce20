/*
 * Builds driving routes by querying the public OSRM route service and turning its JSON reply into
 * a Route made of a point line, turn-by-turn Steps and total distance and duration. route()
 * assembles the URL and may add a bearing constraint. If the reply code is not "Ok" it retries
 * once without that constraint, and then it reads only the first route. Each step's maneuver type
 * and modifier go through mapManeuver. OSRM works in lon,lat order, so the request is written that
 * way and every coordinate read back is swapped into LatLng(lat, lon).
 */
package com.fenvanor.dashride.nav

import org.json.JSONArray
import org.json.JSONObject

/** Enrutador online usando el OSRM público (datos OSM).
 *  Devuelve la estructura [Route]. */
object OsrmRouter {
    private const val BASE = "https://router.project-osrm.org/route/v1/driving/"

    /** Ruta desde [from] hasta [to]. Si [heading] != null pasa un bearings
     *  con ±60° de tolerancia para que OSRM salga en esa dirección. Si OSRM
     *  no acepta la consulta con ese sentido, reintenta sin bearings. */
    fun route(from: LatLng, to: LatLng, heading: Float? = null): Route {
        // Locale.US keeps a dot as the decimal separator whatever the device locale is, so the
        // coordinate pairs stay parseable in the URL path.
        val coords = String.format(java.util.Locale.US, "%.6f,%.6f;%.6f,%.6f",
            from.lon, from.lat, to.lon, to.lat)  // OSRM usa lon,lat
        val base = BASE + coords + "?overview=full&geometries=geojson&steps=true"
        var opts = ""
        if (heading != null) {
            // Math.round on a Float gives an Int, and % 360 folds a full turn back to zero: 359.6
            // rounds to 360 and becomes 0.
            val h = Math.round(heading) % 360
            // OSRM expects one bearing entry per coordinate. "h,60;" constrains only the origin
            // and leaves the destination entry empty, so it is unconstrained.
            opts = "&bearings=" + String.format(java.util.Locale.US, "%d,60;", h)
        }
        var data = Http.get(base + opts)
        var j = JSONObject(String(data))
        // The retry happens only when a heading was sent. Its reply replaces j, so the check below
        // judges the second answer.
        if (heading != null && j.optString("code") != "Ok") {
            j = JSONObject(String(Http.get(base)))   // reintenta sin bearings
        }
        if (j.optString("code") != "Ok")
            throw IllegalStateException("OSRM: ${j.optString("message", j.optString("code"))}")
        // Only the first of the returned routes is used. A reply without routes makes getJSONArray
        // throw.
        val rt = j.getJSONArray("routes").getJSONObject(0)
        val line = parseLine(rt.getJSONObject("geometry").getJSONArray("coordinates"))
        val stepsList = mutableListOf<Step>()
        val legs = rt.getJSONArray("legs")
        for (l in 0 until legs.length()) {
            val steps = legs.getJSONObject(l).getJSONArray("steps")
            for (s in 0 until steps.length()) {
                val st = steps.getJSONObject(s)
                val man = st.getJSONObject("maneuver")
                val loc = man.getJSONArray("location")
                val at = LatLng(loc.getDouble(1), loc.getDouble(0))
                val m = mapManeuver(man.getString("type"), man.optString("modifier"))
                // Steps that are not roundabouts carry no exit, so they get 0.
                val exit = man.optInt("exit", 0)
                // If the name is blank, this falls back to the road ref. When both are missing,
                // the result is an empty string.
                val name = st.optString("name").ifBlank { st.optString("ref") }
                stepsList += Step(at, m, exit, name,
                    st.getDouble("distance"), st.getDouble("duration"))
            }
        }
        return Route(line, stepsList, rt.getDouble("distance"), rt.getDouble("duration"))
    }

    private fun parseLine(c: JSONArray): List<LatLng> = (0 until c.length()).map {
        val p = c.getJSONArray(it); LatLng(p.getDouble(1), p.getDouble(0))
    }

    /** Traduce el maneuver de OSRM (type/modifier) a [Maneuver]. */
    fun mapManeuver(type: String, modifier: String): Maneuver = when (type) {
        "depart" -> Maneuver.DEPART
        "arrive" -> Maneuver.ARRIVE
        "roundabout", "exit roundabout", "rotary", "roundabout turn",
        "exit rotary" -> Maneuver.ROUNDABOUT
        else -> when (modifier) {
            "sharp left" -> Maneuver.SHARP_LEFT
            "left" -> Maneuver.LEFT
            "slight left" -> Maneuver.SLIGHT_LEFT
            "sharp right" -> Maneuver.SHARP_RIGHT
            "right" -> Maneuver.RIGHT
            "slight right" -> Maneuver.SLIGHT_RIGHT
            "uturn" -> Maneuver.UTURN
            else -> Maneuver.STRAIGHT
        }
    }
}
