/*
 * Keeps the NavigationMapController's arrow in step with the map by calling updateArrowPosition
 * whenever the camera comes to rest.
 */
package app.ui;

import org.maplibre.android.maps.MapLibreMap;

public final class MapCameraIdleListener implements MapLibreMap.OnCameraIdleListener {
    public final NavigationMapController navigationMapController;

    public MapCameraIdleListener(NavigationMapController navigationMapController) {
        this.navigationMapController = navigationMapController;
    }

    @Override
    public final void onCameraIdle() {
        NavigationMapController navigationMapController = this.navigationMapController;
        J1.k_2.e(navigationMapController, "this$0");
        // MapCameraMoveListener makes the same call during motion, so this call covers the final
        // position.
        navigationMapController.updateArrowPosition();
    }
}
