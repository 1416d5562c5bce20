/*
 * Waits delayMs when it is positive, then searches places for put near schedule and hands the
 * results to SetupCoroutine on the main thread.
 */
package app.ui

import app.geocoding.LatLng2
import app.geocoding.PlaceSearch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun delayedRetry(delayMs: Long, put: String, schedule: LatLng2, config: MapScreen) {
        if (delayMs > 0L) delay(delayMs)
        // An exception thrown out of the search call is discarded, so a failed retry ends
        // silently.
        runCatching {
            PlaceSearch.search(put, schedule) { results ->
                withContext(Dispatchers.Main, SetupCoroutine(config, results, schedule))
            }
        }
    }
