package app.geocoding

import app.sidesheet.MapUtils
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Servicios de geocodificación. Todos HTTP crudo (HttpURLConnection + org.json). Sin claves de API.
 */
enum class GeocodeService(val serviceId: Int) {
    NOMINATIM(1),
    PHOTON(2),
    OVERPASS(3);

    /**
     * Busca [query]: NOMINATIM consulta Nominatim, los demás Photon. [near] sesga los resultados hacia la
     * posición actual.
     */
    suspend fun search(query: String, near: LatLng2?): List<Place> = when (this) {
        NOMINATIM -> {
            val encoded = URLEncoder.encode(query, "UTF-8")
            // Nominatim's viewbox order is left,top,right,bottom. For near (4.6, -74.1) this gives
            // -74.6000,5.1000,-73.6000,4.1000. Locale.US keeps the dot as decimal separator.
            val viewbox = near?.let { "&viewbox=%.4f,%.4f,%.4f,%.4f".format(Locale.US, it.lon - 0.5, it.lat + 0.5, it.lon + 0.5, it.lat - 0.5) }
            val url = "https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1&limit=8&q=$encoded" +
                (viewbox ?: "") + if (MapUtils.isWithinBounds(near)) "&countrycodes=co" else ""
            val arr = JSONArray(String(withContext(Dispatchers.IO) { FetchBytes(url, 8000) }))
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val addr = o.optJSONObject("address")
                val city = addr?.let {
                    listOf("city", "town", "village", "municipality")
                        .map { k -> it.optString(k) }.firstOrNull { it.isNotBlank() } }
                    ?: ""
                // Nominatim sends lat and lon as JSON strings, so they are read with getString and
                // parsed. A missing or non-numeric value throws.
                Place(o.getString("display_name"), LatLng2(o.getString("lat").toDouble(), o.getString("lon").toDouble()), city)
            }
        }
        else -> {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val bias = near?.let { "&lat=%.5f&lon=%.5f&location_bias_scale=0.4".format(Locale.US, it.lat, it.lon) }
            val url = "https://photon.komoot.io/api/?q=$encoded&limit=10" + (bias ?: "") +
                if (MapUtils.isWithinBounds(near)) "&bbox=-79.2,-4.3,-66.8,12.6" else ""
            val feats = JSONObject(String(withContext(Dispatchers.IO) { FetchBytes(url, 6000) })).getJSONArray("features")
            (0 until feats.length()).map { i ->
                val f = feats.getJSONObject(i); val p = f.getJSONObject("properties")
                // Photon returns GeoJSON coordinates as [lon, lat], so index 1 is the latitude and
                // index 0 the longitude.
                val c = f.getJSONObject("geometry").getJSONArray("coordinates")
                val street = listOfNotNull(p.optNonBlank("street"), p.optNonBlank("housenumber")).joinToString(" ").ifBlank { null }
                // If the name, street and city are all blank, the typed query is used as the
                // label.
                val name = p.optNonBlank("name") ?: street ?: p.optNonBlank("city") ?: query
                val city = p.optNonBlank("city") ?: p.optNonBlank("county") ?: ""
                Place(
                    // Nombre, luego calle+número, barrio/localidad, ciudad y estado, sin duplicados
                    listOfNotNull(
                        name,
                        street.takeIf { it != name },
                        p.optNonBlank("district") ?: p.optNonBlank("locality"),
                        city.takeIf { it.isNotBlank() && it != name },
                        p.optNonBlank("state")
                    ).toSet().joinToString(", "),
                    LatLng2(c.getDouble(1), c.getDouble(0)), city
                )
            }
        }
    }

    /**
     * Busca vía Overpass las calles de [address] y de su cruce cerca de [near] y devuelve el nodo de
     * intersección más cercano a [near]. Devuelve null si no hay elementos o ninguna coincidencia.
     */
    suspend fun snapToNearestRoad(address: Address, near: LatLng2): Place? {
        val around = "around:%d,%.5f,%.5f".format(Locale.US, 20_000, near.lat, near.lon)
        // Regex.escape makes the type match literally, even if it contains regex metacharacters.
        val type = listOf(address.type).joinToString("|") { Regex.escape(it) }
        val cross = address.crossableTypes.joinToString("|") { Regex.escape(it) }
        val streetPattern = streetPattern(address.number)
        val crossPattern = streetPattern(address.crossNumber)
        // node(w.a)(w.b) keeps only nodes shared by a way of each set, so the results are the
        // crossing points. around is a 20 km radius.
        var query = "[out:json][timeout:8];way($around)[highway][name~\"^($type) *$streetPattern\",i]->.a;" +
            "way($around)[highway][name~\"^($cross) *$crossPattern\",i]->.b;" +
            "node(w.a)(w.b);out;"
        val bytes = withContext(Dispatchers.IO) {
            FetchBytes("https://overpass-api.de/api/interpreter?data=${URLEncoder.encode(query, "UTF-8")}", 9000)
        }
        // A response without "elements" yields null. An empty array falls through to minByOrNull
        // below, which also yields null.
        val elements = JSONObject(String(bytes)).optJSONArray("elements") ?: return null
        val candidates = (0 until elements.length())
            .map { elements.getJSONObject(it) }
            .map { LatLng2(it.getDouble("lat"), it.getDouble("lon")) }
        val best = candidates.minByOrNull { MapUtils.distance(near, it) } ?: return null
        val meters = address.meters.takeIf { it.isNotBlank() }?.let { "-$it" } ?: ""
        // crossableTypes must be non-empty, because first() throws otherwise.
        return Place("${address.label} # ${address.crossNumber}$meters, cruce con ${address.crossableTypes.first()} ${address.crossNumber}", best, null, true)
    }

    companion object {
        /** GET con timeout de 10 s; devuelve el cuerpo entero. */
        @JvmStatic
        fun fetch(url: String): ByteArray {
            val c = openConnection(10000, url)
            // The connection is always disconnected, even when readBody throws on a non-2xx code.
            return try {
                readBody(c, url)
            } finally { c.disconnect() }
        }

        /**
         * Patrón regex del número de calle: ceros iniciales opcionales, los dígitos y, si sigue una letra
         * (que no empiece "Bis"), esa letra con espacio opcional; termina en espacio o fin de texto.
         */
        @JvmStatic
        fun streetPattern(n: String): String {
            val num = n.takeWhile { it.isDigit() }
            val rest = n.drop(num.length).trim()
            val letter = rest.takeIf { it.firstOrNull()?.isLetter() == true && !it.startsWith("Bis", true) }?.first()?.let { " ?$it" } ?: ""
            // For "07 A" this gives "0*07 ?A( |$)", for "12 Bis" it gives "0*12( |$)", and for a
            // blank number it gives "0*( |$)".
            return "0*$num${letter}( |$)"
        }

        /** Abre la conexión a [url] con [timeout] de conexión y de lectura. */
        @JvmStatic
        fun openConnection(timeout: Int, url: String): HttpURLConnection {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = timeout; c.readTimeout = timeout
            c.setRequestProperty("User-Agent", "DashRide/1.0 (motorcycle dashboard companion app)")
            c.setRequestProperty("Accept-Language", "es")
            return c
        }

        /** Lee el cuerpo entero; lanza IOException si el código HTTP no es 2xx. */
        @JvmStatic
        fun readBody(c: HttpURLConnection, url: String): ByteArray {
            // Reading responseCode is what sends the request, so connection failures surface here
            // as IOException.
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} en $url")
            return c.inputStream.use { it.readBytes() }
        }

        /** Valor de [key], o null si falta o está en blanco. */
        @JvmStatic
        fun JSONObject.optNonBlank(key: String): String? {
            // optString returns "" for a missing key, which is mapped to null together with blank
            // values.
            val value = optString(key)
            return if (value.isBlank()) null else value
        }

        /** GET con [timeout] uniforme; devuelve el cuerpo entero. */
        private fun FetchBytes(url: String, timeout: Int): ByteArray {
            val c = openConnection(timeout, url)
            return try {
                readBody(c, url)
            } finally { c.disconnect() }
        }
    }
}
