package app.map.grab;

import android.util.Log;

import java.util.Objects;

import org.maplibre.android.maps.MapView;

/**
 * Registra cada fuente cargada, salvo la de la ruta.
 */
public final class SourceChangeListener implements MapView.OnSourceChangedListener {

    @Override
    public void onSourceChangedListener(String id) {
        // CameraMoveTask updates route-src on each route change, so its events are left out of the
        // log.
        if (!Objects.equals(id, "route-src"))
            Log.d("Tiron", "fuente cargada " + id);
    }
}
