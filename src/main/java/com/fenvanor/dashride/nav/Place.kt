/*
 * Holds a named place with its coordinates, optional city and an exact flag.
 */
package com.fenvanor.dashride.nav

data class Place(val name: String, val location: LatLng, val city: String = "", val exact: Boolean = false)
