package com.fenvanor.dashride.nav

/**
 * Order is minLon,minLat,maxLon,maxLat, with the same bounds as inColombia.
 */
private const val CO_BBOX = "-79.2,-4.3,-66.8,12.6" // lon/lat: Colombia

/** true si p es null o cae dentro del recuadro de Colombia. */
internal fun inColombia(p: LatLng?): Boolean =
    p == null || (p.lat in -4.3..12.6 && p.lon in -79.2..-66.8)
