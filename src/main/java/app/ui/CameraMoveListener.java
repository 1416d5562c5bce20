/*
 * Reacts when the map camera starts moving: for a move caused by a user gesture (reason 1), it
 * clears the owner's needsFit flag and calls the recenter button's f with true.
 */
package app.ui;

import org.maplibre.android.maps.MapLibreMap;

public final class CameraMoveListener implements MapLibreMap.OnCameraMoveStartedListener {

    public final MapScreen owner;

    public CameraMoveListener(MapScreen owner) {
        this.owner = owner;
    }

    @Override
    public final void onCameraMoveStarted(int reason) {
        MapScreen screen = this.owner;
        J1.k_2.e(screen, "this$0");
        // 1: the camera was moved by a user gesture
        if (reason == 1) {
            screen.needsFit = false;
            screen.binding.recenterButton.f(true);
        }
    }
}
