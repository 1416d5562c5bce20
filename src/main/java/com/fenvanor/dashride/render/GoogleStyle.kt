/*
 * Recolors an already loaded MapLibre style in place for a light or dark theme by matching each
 * layer on its Java type and its id string. apply picks one of two palettes, then passes every
 * layer through color and after it through details. The order matters: when both set the same
 * property on a layer, the value from details wins. For example, a line layer whose id contains
 * both "path" and "minor" ends up with the path color. Only color and opacity properties are
 * written, and layers that no branch matches keep whatever values they already had.
 */
package com.fenvanor.dashride.render

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.FillExtrusionLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.backgroundColor
import org.maplibre.android.style.layers.PropertyFactory.fillColor
import org.maplibre.android.style.layers.PropertyFactory.fillExtrusionColor
import org.maplibre.android.style.layers.PropertyFactory.fillOpacity
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineOpacity
import org.maplibre.android.style.layers.PropertyFactory.textColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloColor
import org.maplibre.android.style.layers.PropertyFactory.textHaloWidth
import org.maplibre.android.style.layers.SymbolLayer

/**
 * Recolors the layers of a loaded map style toward a Google Maps-like palette,
 * matching layers by their ids. Only colors and opacities change; layer
 * shape/size is untouched.
 */
object GoogleStyle {

    /**
     * Holds one theme's colors as "#RRGGBB" strings, which go straight into the MapLibre property
     * factories. DAY and NIGHT are its only instances. The same field names are read in both color
     * and details, so a new layer rule only has to pick a field to work in both themes.
     */
    private class Palette(
        val background: String,
        val residential: String,   // gray municipal blocks
        val park: String,          // pale green parks/landuse
        val wood: String,
        val water: String,
        val building: String,      // 2D building tint
        val building3d: String,    // building extrusions
        val minor: String, val minorCasing: String,
        val major: String, val majorCasing: String,
        val highway: String, val highwayCasing: String,
        val rail: String,
        val label: String, val labelHalo: String, val roadLabel: String,
        val poiLabel: String, val transitLabel: String, val waterLabel: String,
    )

    // Light mode: pale land, sage parks (#C9E9C0), light blue water (#AADAFF),
    // white roads with gray casings, yellow highways with orange casings,
    // gray-white 3D buildings.
    private val DAY = Palette(
        background = "#F8F9FA",        // pale land
        residential = "#F1F3F4",
        park = "#C9E9C0", wood = "#BFE3B4",
        water = "#AADAFF",
        building = "#E8EAED",
        building3d = "#E3E5E8",        // near-land gray-white
        minor = "#FFFFFF", minorCasing = "#DADCE0",
        major = "#FFFFFF", majorCasing = "#C6CACF",
        highway = "#FDE293", highwayCasing = "#F2BE4E",
        rail = "#C4C7CC",
        label = "#3C4043", labelHalo = "#FFFFFF",
        roadLabel = "#5F6368", poiLabel = "#5F6368",
        transitLabel = "#1967D2", waterLabel = "#3B78C4")

    // Dark mode: blue-black base, dark slate buildings/roads, dark blue water,
    // muted green parks, brownish highways.
    private val NIGHT = Palette(
        background = "#242F3E",
        residential = "#263040",
        park = "#263C3F", wood = "#2A4040",
        water = "#17263C",
        building = "#2C3747",
        building3d = "#313D4F",
        minor = "#38414E", minorCasing = "#212A37",
        major = "#45505F", majorCasing = "#212A37",
        highway = "#746855", highwayCasing = "#1F2835",
        rail = "#4A5363",
        label = "#D59563", labelHalo = "#17263C",
        roadLabel = "#9CA5B3", poiLabel = "#9CA5B3",
        transitLabel = "#8AB4F8", waterLabel = "#515C6D")

    /**
     * Every call writes absolute values, so calling it again with the other flag overwrites the
     * same properties and needs no reset first. The style must already be loaded, because only the
     * layers present at call time are visited.
     */
    fun apply(style: Style, dark: Boolean) {
        val p = if (dark) NIGHT else DAY
        // details must run after color, because it overrides some colors that color has just set.
        for (layer in style.layers) {
            color(layer, p)
            details(layer, p, dark)
        }
    }

    /** Light-mode fills for specific landuse classes. */
    private val INFORMAL_FILL = mapOf(
        "landuse_hospital" to "#FCE8E6",
        "landuse_school" to "#F1F3E0",
        "landuse_cemetery" to "#DDEBD6",
        "landuse_track" to "#E6EFDB")

    /**
     * Applies the exceptions and theme-only tweaks on top of color's base pass. Within each when,
     * only the first branch whose condition holds runs, and layer types other than LineLayer and
     * FillLayer are left alone.
     */
    private fun details(layer: Layer, p: Palette, dark: Boolean) {
        val id = layer.id
        when (layer) {
            is LineLayer -> when {
                // Paths and pedestrian ways: white in light mode, faint slate in dark mode.
                "path" in id || "pedestrian" in id ->
                    layer.setProperties(
                        lineColor(if (dark) "#4A5363" else "#FFFFFF"),
                        lineOpacity(if (dark) 0.6f else 1f))
                "hatching" in id -> layer.setProperties(lineColor(p.rail))
                // Aeroway lines take the minor-road color, so runways and taxiways read like plain
                // streets in both themes.
                id.startsWith("aeroway") -> layer.setProperties(lineColor(p.minor))
            }
            is FillLayer -> when {
                // Road area pattern is hidden in dark mode.
                id == "road_area_pattern" ->
                    layer.setProperties(fillOpacity(if (dark) 0f else 1f))
                // Specific landuse zones keep their own tint in light mode.
                id.startsWith("landuse_") && id != "landuse_residential" &&
                    id != "landuse_pitch" ->
                    if (dark) layer.setProperties(fillColor(p.residential))
                    else layer.setProperties(
                        fillColor(INFORMAL_FILL[id] ?: p.residential))
                // "aeroway_fill" does not start with "landuse_", so it needs its own branch to get
                // the residential tint.
                id == "aeroway_fill" ->
                    layer.setProperties(fillColor(p.residential))
                // In dark mode sand and ice blend into residential ground; in light mode they get
                // a fixed warm tint that is not part of the palette.
                id.startsWith("landcover_sand") || id.startsWith("landcover_ice") ->
                    layer.setProperties(fillColor(if (dark) p.residential else "#F5F0E1"))
            }
        }
    }

    /**
     * Sets the base color of each layer from the palette. Branch order inside each when decides
     * which rule applies when an id matches more than one, because only the first match runs.
     */
    private fun color(layer: Layer, p: Palette) {
        val id = layer.id
        when (layer) {
            is BackgroundLayer ->
                layer.setProperties(backgroundColor(p.background))
            is FillExtrusionLayer -> {
                // Only extrusions whose id starts with "building" are tinted; other extrusion
                // layers keep their style colors.
                if (id.startsWith("building")) layer.setProperties(
                    fillExtrusionColor(p.building3d))
            }
            is FillLayer -> when {
                id == "water" -> layer.setProperties(fillColor(p.water))
                // "landuse_pitch" is colored as park here, and details skips it on purpose so that
                // the park color stays.
                id == "park" || id.startsWith("landcover_grass") || id == "landuse_pitch" ->
                    layer.setProperties(fillColor(p.park))
                id.startsWith("landcover_wood") ->
                    layer.setProperties(fillColor(p.wood))
                id == "landuse_residential" ->
                    layer.setProperties(fillColor(p.residential))
                id == "building" ->
                    layer.setProperties(fillColor(p.building))
            }
            is LineLayer -> when {
                id.startsWith("waterway") -> layer.setProperties(lineColor(p.water))
                // This check comes before the road branches, so a park outline never picks up a
                // road color.
                id == "park_outline" -> layer.setProperties(lineColor(p.park))
                "rail" in id -> layer.setProperties(lineColor(p.rail))
                "motorway" in id -> layer.setProperties(lineColor(
                    if (id.endsWith("casing")) p.highwayCasing else p.highway))
                "trunk_primary" in id || "secondary_tertiary" in id ||
                    id.endsWith("_link") || id.endsWith("_link_casing") ->
                    layer.setProperties(lineColor(
                        if (id.endsWith("casing")) p.majorCasing else p.major))
                "minor" in id || "street" in id || "service_track" in id ->
                    layer.setProperties(lineColor(
                        if (id.endsWith("casing")) p.minorCasing else p.minor))
            }
            is SymbolLayer -> when {
                // Road names get a wider halo than other labels, so they stay readable over road
                // lines of a similar color.
                id.startsWith("highway-name") -> layer.setProperties(
                    textColor(p.roadLabel), textHaloColor(p.labelHalo),
                    textHaloWidth(1.5f))
                // This must come before the "poi" prefix check below, which would otherwise catch
                // "poi_transit" too.
                id == "poi_transit" -> layer.setProperties(
                    textColor(p.transitLabel), textHaloColor(p.labelHalo))
                id.startsWith("poi") || id == "airport" ->
                    layer.setProperties(textColor(p.poiLabel), textHaloColor(p.labelHalo))
                // This catches water name labels only; water fills and waterway lines are handled
                // in the earlier layer-type branches.
                id.startsWith("water") ->
                    layer.setProperties(textColor(p.waterLabel), textHaloColor(p.labelHalo))
                id.startsWith("label_") ->
                    layer.setProperties(textColor(p.label), textHaloColor(p.labelHalo))
            }
        }
    }
}
