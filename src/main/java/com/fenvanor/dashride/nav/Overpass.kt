package com.fenvanor.dashride.nav

import org.json.JSONObject

/** Resuelve el punto exacto de una dirección con cruce usando Overpass (OSM en
 *  vivo): busca dos vías a 20 km de [near] cuyos nombres coincidan con la vía
 *  y con el cruce y devuelve su INTERSECCIÓN más cercana. */
object Overpass {

    /** Regex de un número de vía con letra opcional ("46A" -> "0*46 ?A( |$)"). */
    private fun numRe(n: String): String {
        val c = n.takeWhile { it.isDigit() }
        // A "Bis" suffix is dropped, so "46 Bis" matches like "46"; otherwise only the first
        // letter is kept ("46AB" -> "A").
        val l = n.drop(c.length).trim().let { if (it.startsWith("Bis", true)) "" else it.firstOrNull()?.takeIf { ch -> ch.isLetter() }?.toString() ?: "" }
        // "0*" accepts padded numbers such as "046"; "( |$)" keeps "46" from matching "460" or
        // "46A".
        return "0*" + c + (if (l.isEmpty()) "" else " ?" + l) + "( |$)"
    }

    /** Alternativa regex de los tipos de vía con sus abreviaturas. */
    private fun typeRe(types: List<String>): String = types.joinToString("|") { t ->
        when (t) {
            "Diagonal" -> "diagonal|dg[.]?"
            "Transversal" -> "transversal|tv[.]?"
            "Avenida Carrera" -> "avenida carrera|av[.]? carrera|ak"
            "Avenida Calle" -> "avenida calle|av[.]? calle|ac"
            "Carrera" -> "carrera|cra[.]?|kr[.]?|cr[.]?"
            "Calle" -> "calle|cl[.]?|cll[.]?"
            else -> t.lowercase()
        }
    }

    /** Intersección geométrica real (una consulta Overpass), o null. */
    suspend fun intersection(a: Address, near: LatLng): Place? {
        // 20000 is the search radius in metres around near.
        val ar = String.format(java.util.Locale.US, "around:%d,%.5f,%.5f", 20000, near.lat, near.lon)
        val nameA = "^(${typeRe(listOf(a.type))}) *${numRe(a.number)}"
        val nameB = "^(${typeRe(a.crossTypes)}) *${numRe(a.crossNumber)}"
        // The server timeout of 8 s stays under the 9000 ms client wait; node(w.a)(w.b) keeps only
        // nodes shared by ways of both sets, i.e. the crossings.
        val q = "[out:json][timeout:8];way($ar)[highway][name~\"$nameA\",i]->.a;" +
                "way($ar)[highway][name~\"$nameB\",i]->.b;node(w.a)(w.b);out;"
        val url = "https://overpass-api.de/api/interpreter?data=" + java.net.URLEncoder.encode(q, "UTF-8")
        val r = Http.getAwait(url, 9000)
        val nodes = JSONObject(String(r)).optJSONArray("elements") ?: return null
        val pts = (0 until nodes.length()).map { nodes.getJSONObject(it) }
            .map { LatLng(it.getDouble("lat"), it.getDouble("lon")) }
        // With no shared node there is no point to return, so null.
        val best = pts.minByOrNull { Geo.distance(near, it) } ?: return null
        val label = a.streetName + " # " + a.crossNumber +
            (if (!a.meters.isBlank()) "-" + a.meters else "") +
            ", cruce con ${a.crossTypes.first()} ${a.crossNumber}"
        return Place(label, best, exact = true)
    }
}
