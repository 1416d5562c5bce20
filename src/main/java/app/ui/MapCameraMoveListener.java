/*
 * Calls the NavigationMapController's updateArrowPosition on every camera move, so the arrow
 * tracks the map while it pans, zooms or rotates.
 */
package app.ui;

import org.maplibre.android.maps.MapLibreMap;

public final class MapCameraMoveListener implements MapLibreMap.OnCameraMoveListener {
    public final NavigationMapController navigationMapController;

    public MapCameraMoveListener(NavigationMapController navigationMapController) {
        this.navigationMapController = navigationMapController;
    }

    @Override
    public final void onCameraMove() {
        NavigationMapController navigationMapController = this.navigationMapController;
        J1.k_2.e(navigationMapController, "this$0");
        // Fires repeatedly during a gesture, so updateArrowPosition runs many times per movement.
        navigationMapController.updateArrowPosition();
    }
}
