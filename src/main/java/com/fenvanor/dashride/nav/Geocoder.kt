package com.fenvanor.dashride.nav

import java.text.Normalizer
import java.util.Locale
import kotlin.math.ln
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Address search. Text results come from Photon (Nominatim as fallback), an
 * Overpass intersection resolver runs alongside for parsed addresses, and the
 * results are ranked so that names matching the query's own wording come first.
 */
object Geocoder {

    /** Bounded LRU. */
    private val cache = object : LinkedHashMap<String, List<Place>>(48, 0.75f, true) {
        // Access order is on, so every get reorders the map and reads must also hold the lock.
        // Past 40 entries the least recently used one is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Place>>?) = size > 40
    }

    private fun key(q: String, near: LatLng?): String =
        fold(q) + (near?.let { "@%.2f,%.2f".format(Locale.US, it.lat, it.lon) }.orEmpty())

    fun cached(raw: String, near: LatLng?): List<Place>? =
        synchronized(cache) { cache[key(AddressParser.normalize(raw), near)] }

    /**
     * Progressive search: emits ranked results as they arrive. The Overpass
     * intersection resolution runs IN PARALLEL with Photon and, when it finds
     * a precise node, that result is pinned on top without discarding the
     * street-level results.
     */
    suspend fun search(
        raw: String,
        near: LatLng?,
        onUpdate: suspend (List<Place>) -> Unit,
    ) {
        val q = AddressParser.normalize(raw)
        val ck = key(q, near)
        synchronized(cache) { cache[ck] }?.let { onUpdate(it); return }

        val inter = AddressParser.parse(q)
        // Text query for a parsed address: street name plus whatever follows the first comma.
        val street = inter?.let {
            listOf(it.streetName, q.substringAfter(',', "").trim())
                .filter { s -> s.isNotBlank() }.joinToString(", ")
        } ?: q

        coroutineScope {
            // Street-level candidates from Photon; Nominatim is tried only when
            // Photon returns nothing and no intersection resolver is running.
            val resolver = if (inter != null && near != null)
                async { runCatching { Overpass.intersection(inter, near) }.getOrNull() }
            else null

            var base = runCatching { Photon.search(street, near) }.getOrElse { emptyList() }
            // While the resolver runs, Nominatim waits until the node comes back null and nothing
            // else was found.
            if (base.isEmpty() && resolver == null)
                base = runCatching { Nominatim.search(street, near) }.getOrElse { emptyList() }
            var merged = rank(base, street, near)
            if (resolver != null) {
                if (merged.isNotEmpty()) onUpdate(merged)       // show streets while the node resolves
                val node = resolver.await()
                if (node != null) {
                    // Pin the exact intersection first; keep street results below it.
                    merged = listOf(node) + merged.filter {
                        // Streets within 30 m of the node are dropped so the same junction is not
                        // listed twice.
                        Geo.distance(it.location, node.location) > 30.0
                    }
                } else if (merged.isEmpty()) {
                    // No node and no street from Photon → one Nominatim shot.
                    val nom = runCatching { Nominatim.search(street, near) }.getOrElse { emptyList() }
                    merged = rank(nom, street, near)
                }
            }
            // Empty results are never cached, so the next search tries again.
            if (merged.isNotEmpty()) synchronized(cache) { cache[ck] = merged }
            onUpdate(merged)
        }
    }

    /**
     * Ranker that keeps the incoming order as a tie-breaker. Name scores:
     *   -5 exact place · 0 name == query · 1 prefix · 1.8 contains · 2.5 all tokens · 4 rest
     * plus log-distance to the bias point (weighted less when the query names a city)
     * and a bonus when the city matches.
     */
    fun rank(list: List<Place>, query: String, near: LatLng?): List<Place> {
        val qn = fold(query.substringBefore(','))
        // Single-character tokens are ignored for the all-tokens test.
        val qTokens = qn.split(' ').filter { it.length > 1 }
        val cityQ = fold(query.substringAfter(',', "")).trim()

        val deduped = buildList<Place> {
            for (p in list) {
                // The first occurrence in input order wins. Same folded name within 50 m counts as
                // a duplicate.
                val dupe = any { Geo.distance(it.location, p.location) < 50.0 && fold(it.name) == fold(p.name) }
                if (!dupe) add(p)
            }
        }
        return deduped.withIndex()
            .sortedBy { (idx, p) ->
                val nameN = fold(p.name.substringBefore(','))
                val full = fold(p.name)
                val nameScore = when {
                    p.exact -> -5.0                      // resolved intersection always wins
                    nameN == qn -> 0.0
                    nameN.startsWith(qn) -> 1.0
                    nameN.contains(qn) -> 1.8
                    qTokens.isNotEmpty() && qTokens.all { full.contains(it) } -> 2.5
                    else -> 4.0
                }
                val cityBonus = if (cityQ.isNotEmpty() && fold("${p.city} ${p.name}").contains(cityQ)) -2.0 else 0.0
                val proxim = if (near != null) ln(1 + Geo.distance(near, p.location) / 1000.0) else 0.0
                // Example: a prefix match (1.0) 9 km away at index 2 with no city gives 1.5 +
                // ln(10) ≈ 2.30 + 0.30 = 4.10. An exact name at 0 km and index 0 gives 0.
                nameScore * 1.5 + proxim * (if (cityQ.isNotEmpty()) 0.3 else 1.0) + cityBonus + idx * 0.15
            }
            .map { it.value }
    }

    /** Accent/case/punctuation-insensitive fold, keeps digits and `#`. */
    fun fold(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .replace(Regex("[^a-z0-9# ]"), " ")
            .replace(Regex("\\s+"), " ").trim()
}
