package app.map.grab;

import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.OnMapReadyCallback;
import org.maplibre.android.maps.Style;

import app.download.LicenseRemote;
import kotlin.jvm.internal.Intrinsics;

/**
 * Map-ready callback of the off-screen vector map (the VectorMapGrabber case R8 had merged into
 * app.ui.MapReadyListener): keeps the map and loads the style unless the grabber was released.
 */
public final class GrabberMapReady implements OnMapReadyCallback {
    public final Object owner;

    public GrabberMapReady(Object owner) {
        this.owner = owner;
    }

    @Override
    public final void onMapReady(MapLibreMap mapLibreMap) {
        VectorMapGrabber vectorMapGrabber = (VectorMapGrabber) this.owner;
        Intrinsics.checkNotNullParameter(vectorMapGrabber, "this$0");
        Intrinsics.checkNotNullParameter(mapLibreMap, "m");
        vectorMapGrabber.mapLibreMap = mapLibreMap;
        LicenseRemote.logInfo("VectorMap", "Mapa creado " + vectorMapGrabber.width + "x" + vectorMapGrabber.height + " dpi=" + vectorMapGrabber.density + ", cargando estilo https://tiles.openfreemap.org/styles/liberty");
        mapLibreMap.getUiSettings().setAllGesturesEnabled(false);
        // If the grabber was released before the map became ready, the map is still
        // stored but no style is loaded.
        if (!vectorMapGrabber.released) {
            mapLibreMap.setStyle(new Style.Builder().fromUri("https://tiles.openfreemap.org/styles/liberty"), new GrabberStyleLoaded(vectorMapGrabber));
        }
        return;
    }
}
