/*
 * Turns a long press on the map into a destination choice. Outside navigation it clears the
 * current search, then selects a place at the pressed coordinates, converted into the app's own
 * coordinate type.
 */
package app.ui;

import app.geocoding.LatLng2;
import app.geocoding.Place;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;

public final class MapLongPressHandler implements MapLibreMap.OnMapLongClickListener {
    public final NavigationMapController controller;

    public MapLongPressHandler(NavigationMapController navigationMapController) {
        this.controller = navigationMapController;
    }

    @Override // org.maplibre.android.maps.MapLibreMap.OnMapLongClickListener
    public final boolean onMapLongClick(LatLng latLng) {
        NavigationMapController navigationMapController = this.controller;
        // A long press picks the pressed point as destination unless a route is running
        if (!navigationMapController.navigating) {
            navigationMapController.resetSearch();
            navigationMapController.selectPlace(new Place("Punto en el mapa", new LatLng2(latLng.getLatitude(), latLng.getLongitude()), null, false, 12));
        }
        // Returns true even while navigating, so the press is always consumed and never reaches
        // other long-click handlers.
        return true;
    }
}
