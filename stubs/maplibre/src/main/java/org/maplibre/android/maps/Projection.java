// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;

/**
 * Web Mercator at the map's current camera: 256-pixel tiles, the camera target at the centre of the
 * padded view area, the bearing turning the map. Tilt is ignored.
 */
public class Projection {
    static final double TILE_SIZE = 256.0;

    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = TILE_SIZE * Math.pow(2.0, camera.zoom);
        double dx = (worldX(latLng.getLongitude()) - worldX(camera.target.getLongitude())) * scale;
        double dy = (worldY(latLng.getLatitude()) - worldY(camera.target.getLatitude())) * scale;
        double[] pad = camera.padding != null ? camera.padding : new double[4];
        double cx = pad[0] + (view.getWidth() - pad[0] - pad[2]) / 2.0;
        double cy = pad[1] + (view.getHeight() - pad[1] - pad[3]) / 2.0;
        double b = Math.toRadians(camera.bearing);
        return new PointF((float) (cx + dx * Math.cos(b) + dy * Math.sin(b)),
                (float) (cy - dx * Math.sin(b) + dy * Math.cos(b)));
    }

    /** Longitude as a fraction of the world width, 0 at 180° W. */
    static double worldX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world height, 0 at the north edge (85.05° N). */
    static double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
