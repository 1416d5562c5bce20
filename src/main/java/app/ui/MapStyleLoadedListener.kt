/*
 * Handles a loaded MapLibre style. Only kind 0 acts, treating target as a NavigationMapController.
 * It clears the controller's cached route, position, destination and pending geometry, stores the
 * new style, and registers a marker image, three GeoJSON sources and the layers drawn from them.
 * On the first load it also builds a hidden user-arrow view beside the nav banner. It then redraws
 * from the current bike state so the new style shows the present situation.
 */
package app.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.map.grab.VectorMapGrabber
import app.download.LicenseRemote
import app.sidesheet.MapUtils
import app.bike.BikeConnection
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

// The off-screen vector map's style callback (the VectorMapGrabber case) stands in
// app.map.grab.GrabberStyleLoaded.
class MapStyleLoadedListener(
    private val kind: Int,
    private val target: Any,
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        when (kind) {
            0 -> {
                val mc = target as NavigationMapController
                // The new style starts with empty sources, so values cached against the previous
                // style are reset.
                mc.lastRoutePoints = null
                mc.lastMePoint = null
                mc.lastDest = null
                mc.pendingGeom = null
                MapUtils.applyStyleLayerDefaults(style)
                mc.mapStyle = style
                style.addImage("app-me-icon", NavigationMapController.createMarkerBitmap())
                // Each layer below refers to its source by id, so the sources are added first.
                style.addSource(GeoJsonSource("app-route-src"))
                style.addSource(GeoJsonSource("app-dest-src"))
                style.addSource(GeoJsonSource("app-me-src"))
                // Layers draw in the order they are added. The 11-wide dark casing lies under the
                // 7-wide route line, leaving a 2-unit border on each side ((11-7)/2).
                style.addLayer(
                    LineLayer("app-route-casing", "app-route-src").withProperties(
                        PropertyFactory.lineColor(Color.rgb(25, 103, 210)),
                        PropertyFactory.lineWidth(11f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    )
                )
                style.addLayer(
                    LineLayer("app-route", "app-route-src").withProperties(
                        PropertyFactory.lineColor(Color.rgb(66, 133, 244)),
                        PropertyFactory.lineWidth(7f),
                        PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                        PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                    )
                )
                style.addLayer(
                    CircleLayer("app-dest", "app-dest-src").withProperties(
                        PropertyFactory.circleRadius(9f),
                        PropertyFactory.circleColor(Color.rgb(234, 67, 53)),
                        PropertyFactory.circleStrokeColor(Color.WHITE),
                        PropertyFactory.circleStrokeWidth(3f),
                    )
                )
                // The alpha of 50 out of 255 makes a faint halo. Map pitch alignment lays it flat
                // on the tilted map rather than facing the screen.
                style.addLayer(
                    CircleLayer("app-me-halo", "app-me-src").withProperties(
                        PropertyFactory.circleRadius(24f),
                        PropertyFactory.circleColor(Color.argb(50, 26, 115, 232)),
                        PropertyFactory.circlePitchAlignment(Property.CIRCLE_PITCH_ALIGNMENT_MAP),
                    )
                )
                // The arrow is built only once, so a later style reload does not add a second
                // view.
                if (mc.userArrow == null) {
                    // 36 dp converted to pixels: at a density of 2.0 this is 72 px.
                    val sz = (36 * mc.activity.resources.displayMetrics.density).toInt()
                    val arrow = android.widget.ImageView(mc.activity).apply {
                        setImageBitmap(NavigationMapController.createMarkerBitmap())
                        visibility = View.GONE
                    }
                    // Insert the arrow right above the nav banner in the banner's parent
                    val group = mc.binding.navBanner.parent as ViewGroup
                    group.addView(arrow, (mc.binding.navBanner.parent as ViewGroup).indexOfChild(mc.binding.navBanner) + 1, android.widget.FrameLayout.LayoutParams(sz, sz))
                    mc.userArrow = arrow
                }
                // This uses the current state value right away rather than waiting for the next
                // emission.
                mc.renderState(BikeConnection.stateFlow.value, fromStyleLoad = true)
            }
        }
    }
}
