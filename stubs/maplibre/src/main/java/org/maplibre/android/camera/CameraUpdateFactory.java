// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    /** Fits the bounds with the same padding on each side, keeping the map's bearing and tilt. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return map -> {
            CameraPosition current = map.getCameraPosition();
            return map.getCameraForLatLngBounds(bounds, new int[] {padding, padding, padding, padding},
                    current.bearing, current.tilt);
        };
    }
}
