/*
 * Configures a freshly loaded MapLibre map for the navigation screen. It stores the map on the
 * NavigationMapController, turns off the compass, attribution and logo, and limits zoom-out. It
 * then loads the street style and registers camera and long-press listeners that all report back
 * to the same controller.
 */
package app.ui;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

import app.download.LicenseRemote;
import app.map.grab.VectorMapGrabber;

/**
 * Map-ready callback for two owners. Type 0 expects a NavigationMapController and any other type a
 * VectorMapGrabber, so a mismatched owner fails the cast. The VectorMapGrabber case stands in
 * app.map.grab.GrabberMapReady.
 */
public final class MapReadyListener implements OnMapReadyCallback {
    public final int type;
    public final Object owner;

    public MapReadyListener(int type, Object owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onMapReady(MapLibreMap mapLibreMap) {
        switch (this.type) {
            case 0:
                {
                    NavigationMapController navigationMapController = (NavigationMapController) this.owner;
                    J1.k_2.e(navigationMapController, "this$0");
                    J1.k_2.e(mapLibreMap, "m");
                    // The map is stored before the style and listeners are set up, so their
                    // callbacks find it on the controller.
                    navigationMapController.map = mapLibreMap;
                    mapLibreMap.getUiSettings().setCompassEnabled(false);
                    mapLibreMap.getUiSettings().setAttributionEnabled(false);
                    mapLibreMap.getUiSettings().setLogoEnabled(false);
                    // Zoom levels below 3 are refused, which keeps the view from zooming out past
                    // that level.
                    mapLibreMap.setMinZoomPreference(3.0d);
                    // The style loads asynchronously; MapStyleLoadedListener of type 0 continues
                    // setup on the controller once the style is ready.
                    mapLibreMap.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty"), new MapStyleLoadedListener(0, navigationMapController));
                    mapLibreMap.addOnCameraMoveListener(new MapCameraMoveListener(navigationMapController));
                    mapLibreMap.addOnCameraIdleListener(new MapCameraIdleListener(navigationMapController));
                    mapLibreMap.addOnCameraMoveStartedListener(new CameraMoveListener(navigationMapController));
                    mapLibreMap.addOnMapLongClickListener(new MapLongPressHandler(navigationMapController));
                    return;
                }
        }
    }
}
