/*
 * Asks the Photon service to snap an address to the nearest road, returning null on any failure
 * except cancellation, which is rethrown.
 */
package app.geocoding

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.addressGeocodeCoroutine(address: Address, proximity: LatLng2): Place? =
    try { GeocodeService.PHOTON.snapToNearestRoad(address, proximity) } catch (e: CancellationException) { throw e } catch (_: Throwable) { null }
