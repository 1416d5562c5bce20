// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/**
 * Keeps the camera, the style and the listeners. Camera updates apply at once, eased or not, and
 * call the camera listeners (move started with reason 2, developer animation; move; idle). The
 * long-click listeners are kept for a test to reach.
 */
public final class MapLibreMap {
    private static final double MAX_ZOOM = 22.0;
    /** Zoom used by getCameraForLatLngBounds while the view has no size yet. */
    private static final double NO_SIZE_ZOOM = 12.0;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null);
    private double minZoom;
    private Style style;

    MapLibreMap(MapView view) {
        this.view = view;
        this.projection = new Projection(this, view);
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = minZoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public final void easeCamera(CameraUpdate update, int durationMs) {
        apply(update);
    }

    public final void easeCamera(CameraUpdate update, int durationMs, boolean easingInterpolator) {
        apply(update);
    }

    /** Makes a new, empty style and posts the callback to the main looper unless replaced first. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        Style loaded = new Style(builder.uri);
        style = loaded;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (style == loaded && callback != null) {
                callback.onStyleLoaded(loaded);
            }
        });
    }

    /**
     * The bounds' centre, at the zoom where the bounds fill the view less the padding (Web Mercator,
     * 256-pixel tiles), or at a fixed zoom while the view has no size.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        int[] pad = padding != null ? padding : new int[4];
        double width = view.getWidth() - pad[0] - pad[2];
        double height = view.getHeight() - pad[1] - pad[3];
        double zoom = NO_SIZE_ZOOM;
        if (width > 0 && height > 0) {
            double spanX = (Projection.worldX(bounds.longitudeEast) - Projection.worldX(bounds.longitudeWest)) * Projection.TILE_SIZE;
            double spanY = (Projection.worldY(bounds.latitudeSouth) - Projection.worldY(bounds.latitudeNorth)) * Projection.TILE_SIZE;
            double scale = Math.min(width / Math.max(spanX, 1e-9), height / Math.max(spanY, 1e-9));
            zoom = Math.log(scale) / Math.log(2.0);
        }
        zoom = Math.max(minZoom, Math.min(MAX_ZOOM, zoom));
        LatLng centre = new LatLng((bounds.latitudeNorth + bounds.latitudeSouth) / 2.0,
                (bounds.longitudeEast + bounds.longitudeWest) / 2.0);
        return new CameraPosition(centre, zoom, tilt, bearing, new double[] {pad[0], pad[1], pad[2], pad[3]});
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListeners.add(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    private void apply(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next == null) {
            return;
        }
        LatLng target = next.target != null ? next.target : cameraPosition.target;
        double zoom = Math.max(minZoom, Math.min(MAX_ZOOM, next.zoom));
        for (OnCameraMoveStartedListener l : new ArrayList<>(moveStartedListeners)) {
            l.onCameraMoveStarted(2);
        }
        cameraPosition = new CameraPosition(target, zoom, next.tilt, next.bearing, next.padding);
        for (OnCameraMoveListener l : new ArrayList<>(moveListeners)) {
            l.onCameraMove();
        }
        for (OnCameraIdleListener l : new ArrayList<>(idleListeners)) {
            l.onCameraIdle();
        }
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }
}
