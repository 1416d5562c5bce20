/*
 * Finishes setting up the off-screen vector map once MapLibre has loaded its style: the style is
 * stored on the grabber, the shared layer defaults are applied, and one empty GeoJSON source
 * "route-src" gets two line layers, a casing under a narrower route line, before the grabber is
 * flagged running.
 */
package app.map.grab

import android.graphics.Color
import app.download.LicenseRemote
import app.sidesheet.MapUtils
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

/**
 * Style callback of the off-screen vector map (the VectorMapGrabber case R8 had merged into
 * app.ui.MapStyleLoadedListener): applies the layer defaults, adds the route source and layers and
 * marks the grabber running.
 */
class GrabberStyleLoaded(
    private val target: Any,
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        // The cast throws ClassCastException if target is anything other than a VectorMapGrabber.
        val surface = target as VectorMapGrabber
        surface.mapStyle = style
        MapUtils.applyStyleLayerDefaults(style)
        style.addSource(GeoJsonSource("route-src"))
        // Added before "route" so it draws beneath it; 13 against 9 leaves a 2-unit darker border
        // on each side of the route line.
        style.addLayer(
            LineLayer("route-casing", "route-src").withProperties(
                PropertyFactory.lineColor(Color.rgb(25, 103, 210)),
                PropertyFactory.lineWidth(13f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            )
        )
        style.addLayer(
            LineLayer("route", "route-src").withProperties(
                PropertyFactory.lineColor(Color.rgb(66, 133, 244)),
                PropertyFactory.lineWidth(9f),
                PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
            )
        )
        // Set last, so running is true only once the source and both layers exist.
        surface.running = true
        LicenseRemote.logInfo("VectorMap", "Estilo cargado; mapa vectorial listo")
    }
}
