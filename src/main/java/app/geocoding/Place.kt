package app.geocoding

/**
 * A place found by search or picked as a destination: its label, its position, the city (blank or
 * null when unknown) and whether it was computed from a typed street address (a crossing found
 * through Overpass) rather than returned by a geocoder.
 */
data class Place(
    @JvmField val name: String,
    @JvmField val position: LatLng2,
    @JvmField val city: String?,
    @JvmField val fromAddress: Boolean = false,
)
