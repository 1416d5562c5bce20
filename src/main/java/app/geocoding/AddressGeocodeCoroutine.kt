package app.geocoding

import kotlinx.coroutines.CoroutineScope

/**
 * Any failure yields null, the same as no match.
 */
suspend fun CoroutineScope.addressGeocodeCoroutine(address: Address, proximity: LatLng2): Place? =
    try { GeocodeService.PHOTON.snapToNearestRoad(address, proximity) } catch (_: Throwable) { null }
