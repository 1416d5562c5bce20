/*
 * Turns free-text place queries into ranked suggestion lists, reusing a shared LRU cache. search
 * normalizes the input and returns a cached list when the key matches. Otherwise it tries to parse
 * a street address with a house number into an Address, rebuilds the query from it and hands off
 * to suggestionLookup. rankSuggestions drops near-duplicates and orders the rest with
 * CandidateComparator. normalize2 underlies both the cache keys and the name comparisons.
 */
package app.geocoding

import app.sidesheet.MapUtils
import kotlinx.coroutines.coroutineScope
import java.text.Normalizer
import java.util.Locale

object PlaceSearch {
    /**
     * Every read and write, here and in suggestionLookup, synchronizes on this object.
     */
    val searchCache: StringListLruCache = StringListLruCache(48, 0.75f, true)

    /**
     * For example, "Café, N°5" becomes "cafe n 5". The accent is stripped as a combining mark, and
     * the comma and degree sign become spaces that are then collapsed.
     */
    fun normalize2(s: String): String {
        val lowered = s.lowercase(Locale.ROOT)
        val nfd = Normalizer.normalize(lowered, Normalizer.Form.NFD)
        val withoutDiacritics = nfd.replace("\\p{Mn}+".toRegex(), "")
        val noPunct = withoutDiacritics.replace("[^a-z0-9# ]".toRegex(), " ")
        return noPunct.replace("\\s+".toRegex(), " ").trim()
    }

    fun cacheKey(query: String, proximity: LatLng2?): String {
        // Locale.US keeps the decimal point fixed. Rounding to two decimals lets nearby positions
        // share an entry, so 4.6097,-74.0817 gives "@4.61,-74.08".
        val prox = if (proximity != null) String.format(Locale.US, "@%.2f,%.2f", proximity.lat, proximity.lon) else ""
        return normalize2(query) + prox
    }

    fun rankSuggestions(rawCandidates: List<Place>, query: String, proximity: LatLng2?): List<Place> {
        // Text before the first comma is matched as the name and single-character tokens are
        // dropped. Text after the comma, or empty if there is none, serves as the area hint.
        val queryNorm = normalize2(query.substringBefore(','))
        val queryTokens = queryNorm.split(' ').filter { it.length > 1 }
        val areaHint = normalize2(query.substringAfter(',', "")).trim()
        // Keeps the first of any candidates that lie under 50 apart by haversineDistance and share
        // a normalized name; input order is otherwise preserved.
        val distinct = rawCandidates.fold(mutableListOf<Place>()) { acc, p ->
            if (acc.none { existing ->
                    MapUtils.haversineDistance(existing.location, p.location) < 50 &&
                        normalize2(existing.name) == normalize2(p.name)
                }) acc.add(p)
            acc
        }
        // Each candidate's original position travels with it into the comparator.
        return distinct.withIndex()
            .sortedWith(CandidateComparator(queryNorm, queryTokens, areaHint, proximity))
            .map { it.value }
    }

    suspend fun search(
        userInput: String,
        proximity: LatLng2?,
        onResult: suspend (List<Place>) -> Unit,
    ) {
        val normalized = AddressNormalizer.normalize(userInput)
        val key = cacheKey(normalized, proximity)
        // On a cache hit, onResult runs once and nothing is fetched.
        synchronized(searchCache) { searchCache.get(key) }?.let { onResult(it); return }
        val withoutTrail = normalized.substringBefore(',').trim()
        val match = AddressNormalizer.streetRegex.find(withoutTrail)

        var address: Address? = null
        if (match != null) {
            val groups = match.groupValues
            // An Address is built only when the input has a '#' or group 9 is non-blank.
            val hasHouseNumber = normalized.contains('#') ||
                groups[9].isNotBlank()
            if (hasHouseNumber) {
                // Takes the first streetPatterns entry whose name equals group 1, ignoring case;
                // first throws if none matches.
                val streetPattern = AddressNormalizer.streetPatterns.first { (name, _) -> name.equals(groups[1], ignoreCase = true) }.first
                address = Address(
                    streetType = streetPattern,
                    streetNumber = groups[2] + groups[3].uppercase() + groups[4].isNotBlank().let { if (it) " Bis" else "" },
                    quadrant = groups[5].replaceFirstChar { it.uppercase() },
                    crossNumber = groups[6] + groups[7].uppercase() + groups[8].isNotBlank().let { if (it) " Bis" else "" },
                    label = groups[9],
                )
            }
        }

        // Replaces the part before the comma with the formatted address and keeps any trailing
        // area text, dropping blank parts.
        val cleanedQuery = if (address != null) {
            listOf(
                address.formatted(),
                normalized.substringAfter(',', "").trim(),
            ).filter { it.isNotBlank() }.joinToString(", ")
        } else normalized

        // Gives suggestionLookup a scope, so its async address lookup finishes or is cancelled
        // before search returns.
        coroutineScope {
            suggestionLookup(
                address = address,
                proximity = proximity,
                query = cleanedQuery,
                onResult = onResult,
                key = key,
            )
        }
    }
}
