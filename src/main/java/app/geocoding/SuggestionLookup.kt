/*
 * Fetches suggestions from Overpass, falling back to Nominatim. When both an address and a
 * proximity are given, it geocodes the address through Photon at the same time. Results are ranked
 * and may be reported twice: once early, then again after the address result. Non-empty final
 * lists are cached under the search key.
 */
package app.geocoding

import app.geocoding.PlaceSearch.rankSuggestions
import app.geocoding.PlaceSearch.searchCache
import app.sidesheet.MapUtils
import kotlinx.coroutines.async
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

    suspend fun CoroutineScope.suggestionLookup(
        address: Address?,
        proximity: LatLng2?,
        query: String,
        onResult: suspend (List<Place>) -> Unit,
        key: String,
    ) {
        // Started before the Overpass call so both requests run concurrently.
        val addressGeoAsync = if (address != null && proximity != null) async { addressGeocodeCoroutine(address, proximity) } else null
        var raw: List<Place>
        raw = try {
            GeocodeService.OVERPASS.search(query, proximity)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            emptyList()
        }
        // When an address lookup is running, the Nominatim fallback waits until that lookup has
        // also come back empty.
        if (raw.isEmpty() && addressGeoAsync == null) {
            raw = try {
                GeocodeService.NOMINATIM.search(query, proximity)
            } catch (_: Throwable) {
                emptyList()
            }
        }
        var ranked = rankSuggestions(rawCandidates = raw, query = query, proximity = proximity)
        if (addressGeoAsync != null) {
            // Shows partial results while the address lookup is still pending.
            if (ranked.isNotEmpty()) onResult(ranked)
            val addressGeo = addressGeoAsync.await()
            if (addressGeo != null) {
                // Drops candidates within 30 of the geocoded address so it is not listed twice; it
                // is then put first.
                val filtered = ranked.filter {
                    MapUtils.haversineDistance(it.location, addressGeo.location) > 30.0
                }
                ranked = listOf(addressGeo) + filtered
            } else if (ranked.isEmpty()) {
                val fallback = try { GeocodeService.NOMINATIM.search(query, proximity) } catch (_: Throwable) { emptyList() }
                ranked = rankSuggestions(rawCandidates = fallback, query = query, proximity = proximity)
            }
        }
        // Empty lists are not cached, so a later identical search fetches again.
        if (ranked.isNotEmpty()) synchronized(searchCache) { searchCache.put(key, ranked) }
        onResult(ranked)
    }
