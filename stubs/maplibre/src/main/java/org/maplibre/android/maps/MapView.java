// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain FrameLayout that draws nothing. Lifecycle calls are accepted and ignored, except that
 * after onDestroy map-ready callbacks still pending are dropped. Listeners are kept but never
 * called, since no style is loaded and no frame is rendered.
 */
public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnDidFailLoadingMapListener> failListeners = new ArrayList<>();
    private final List<OnSourceChangedListener> sourceListeners = new ArrayList<>();
    private final List<OnDidFinishRenderingFrameListener> frameListeners = new ArrayList<>();
    private MapLibreMap map;
    private int maximumFps;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void setMaximumFps(int maximumFps) {
        this.maximumFps = maximumFps;
    }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) {
        failListeners.add(listener);
    }

    public void addOnDidFinishRenderingFrameListener(OnDidFinishRenderingFrameListener listener) {
        frameListeners.add(listener);
    }

    public void addOnSourceChangedListener(OnSourceChangedListener listener) {
        sourceListeners.add(listener);
    }

    /** Posts the callback to the main looper with this view's one map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new MapLibreMap(this);
        }
        MapLibreMap target = map;
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(target);
            }
        });
    }

    public interface OnDidFailLoadingMapListener {
        void onDidFailLoadingMap(String errorMessage);
    }

    public interface OnSourceChangedListener {
        void onSourceChangedListener(String id);
    }

    public interface OnDidFinishRenderingFrameListener {
        void onDidFinishRenderingFrame(boolean fully, double frameEncodingTime, double frameRenderingTime);
    }
}
