/*
 * Recolors an already loaded MapLibre style in place, for a light or a dark look. applyTheme picks
 * one of two palette objects, then walks the style's layers once and, for each layer, runs two
 * chains of checks keyed on the layer's class and its id. The first chain sets base colors from
 * the palette. The second chain runs right after it in the same iteration, adjusts paths,
 * hatching, aeroways and several fills, and can overwrite a color the first chain just set. Layers
 * whose id matches no rule are left untouched, so a later call with the other flag changes only
 * the matched layers.
 */
package app.map.grab;

import kotlin.text.StringsKt;

import java.util.Map;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;

import static org.maplibre.android.style.layers.PropertyFactory.backgroundColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillExtrusionColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.textColor;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloColor;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloWidth;

import kotlin.collections.MapsKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

/**
 * Light and dark color palettes applied to the layers of a MapLibre style.
 */
public abstract class MapThemes {

    /**
     * Twenty hex colors passed by position to the DialogActionListener constructor; that
     * constructor's parameter order decides which palette field each entry fills, so entries must
     * stay in step with it and with DARK_PALETTE.
     */
    public static final DialogActionListener LIGHT_PALETTE = new DialogActionListener(
            "#F8F9FA",
            "#F1F3F4",
            "#C9E9C0",
            "#BFE3B4",
            "#AADAFF",
            "#E8EAED",
            "#E3E5E8",
            "#FFFFFF",
            "#DADCE0",
            "#FFFFFF",
            "#C6CACF",
            "#FDE293",
            "#F2BE4E",
            "#C4C7CC",
            "#3C4043",
            "#FFFFFF",
            "#5F6368",
            "#5F6368",
            "#1967D2",
            "#3B78C4"
    );

    /**
     * Dark counterpart of LIGHT_PALETTE: the entry at each position is the dark value for the same
     * palette field as the entry at that position there.
     */
    public static final DialogActionListener DARK_PALETTE = new DialogActionListener(
            "#242F3E",
            "#263040",
            "#263C3F",
            "#2A4040",
            "#17263C",
            "#2C3747",
            "#313D4F",
            "#38414E",
            "#212A37",
            "#45505F",
            "#212A37",
            "#746855",
            "#1F2835",
            "#4A5363",
            "#D59563",
            "#17263C",
            "#9CA5B3",
            "#9CA5B3",
            "#8AB4F8",
            "#515C6D"
    );

    /**
     * Per-id fill colors read only by the light branch of the second chain; a landuse_ id missing
     * here falls back to the palette's residential color, and dark mode never reads this map.
     */
    public static final Map LANDUSE_COLORS = MapsKt.mapOf(
            new Pair("landuse_hospital", "#FCE8E6"),
            new Pair("landuse_school", "#F1F3E0"),
            new Pair("landuse_cemetery", "#DDEBD6"),
            new Pair("landuse_track", "#E6EFDB")
    );

    /**
     * Apply the light or dark palette by iterating the style's layer list
     * and overriding colors per layer-id patterns.
     */
    public static void applyTheme(final Style style, final boolean isDark) {
        // A null style fails here with an exception before any layer is touched.
        Intrinsics.checkNotNullParameter(style, "style");

        DialogActionListener palette = isDark ? DARK_PALETTE : LIGHT_PALETTE;

        for (Layer layer : style.getLayers()) {
            // A null entry in the layer list stops the walk with an exception, and layers handled
            // before it stay recolored.
            Intrinsics.checkNotNull(layer);

            String id = layer.getId();
            Intrinsics.checkNotNullExpressionValue(id, "getId(...)");

            // -------------------------------------------------------------
            // Background
            // -------------------------------------------------------------
            if (layer instanceof BackgroundLayer) {
                // Every background layer gets the palette background, whatever its id.
                layer.setProperties(backgroundColor(palette.background));
            }

            // -------------------------------------------------------------
            // 3D Building extrusion
            // -------------------------------------------------------------
            else if (layer instanceof FillExtrusionLayer) {
                // Case-sensitive prefix test (ignoreCase false), as is every startsWith and
                // contains call in this method.
                boolean check = StringsKt.startsWith(id, "building", false);

                if (check) {
                    layer.setProperties(fillExtrusionColor(palette.buildingExtrusion));
                }
            }
            // -------------------------------------------------------------
            // Fill layers
            // -------------------------------------------------------------
            else if (layer instanceof FillLayer) {

                // Building fill
                if (id.equals("building")) {
                    // Exact match only; fill layers whose ids merely start with building are not
                    // changed by this rule.
                    layer.setProperties(fillColor(palette.building));
                }

                // Water fill
                else if (id.equals("water")) {
                    layer.setProperties(fillColor(palette.water));
                }

                // Park, grass and pitch fill
                else if (id.equals("park") || StringsKt.startsWith(id, "landcover_grass", false) || id.equals("landuse_pitch")) {
                    // landuse_pitch is also excluded from the second chain's landuse_ rule, so it
                    // keeps this park color.
                    layer.setProperties(fillColor(palette.park));
                }

                // Wood fill
                else if (StringsKt.startsWith(id, "landcover_wood", false)) {
                    layer.setProperties(fillColor(palette.wood));
                }

                // Residential landuse
                else if (id.equals("landuse_residential")) {
                    // The second chain skips landuse_residential, so this color is the one that
                    // remains.
                    layer.setProperties(fillColor(palette.residential));
                }
            }
            // -------------------------------------------------------------
            // Line layers
            // -------------------------------------------------------------
            else if (layer instanceof LineLayer) {

                // Waterway lines
                if (StringsKt.startsWith(id, "waterway", false)) {
                    // Tested before the rail and road rules, so a waterway id that also contains
                    // rail or motorway still gets the water color.
                    layer.setProperties(lineColor(palette.water));
                }

                // Park outline
                else if (id.equals("park_outline")) {
                    layer.setProperties(lineColor(palette.park));
                }

                // Rail lines
                else if (StringsKt.contains(id, "rail", false)) {
                    // Tested before the road rules, so an id such as road_major_rail gets the rail
                    // color, not a road color.
                    layer.setProperties(lineColor(palette.railLine));
                }

                // Roads: motorways, then trunk/primary/secondary/tertiary and links, then minor roads
                else if (StringsKt.contains(id, "motorway", false)) {
                    // Any id containing motorway ends here, motorway links included:
                    // road_motorway_link_casing becomes motorwayCasing and never reaches the _link
                    // rule below.
                    layer.setProperties(lineColor(id.endsWith("casing") ? palette.motorwayCasing : palette.motorwayLine));
                }
                else if (StringsKt.contains(id, "trunk_primary", false) ||
                        StringsKt.contains(id, "secondary_tertiary", false) ||
                        id.endsWith("_link") || id.endsWith("_link_casing")) {
                    // The casing suffix picks the color: road_trunk_primary_casing gets
                    // primaryCasing, and road_secondary_tertiary gets primaryLine.
                    layer.setProperties(lineColor(id.endsWith("casing") ? palette.primaryCasing : palette.primaryLine));
                }
                else if (StringsKt.contains(id, "minor", false) || StringsKt.contains(id, "street", false) || StringsKt.contains(id, "service_track", false)) {
                    // A line id that matches none of these road words keeps its style color,
                    // unless the second chain sets one.
                    layer.setProperties(lineColor(id.endsWith("casing") ? palette.minorCasing : palette.minorLine));
                }
            }
            // -------------------------------------------------------------
            // Symbol layers
            // -------------------------------------------------------------
            else if (layer instanceof SymbolLayer) {

                // Highway name labels
                if (StringsKt.startsWith(id, "highway-name", false)) {
                    // Only highway-name labels get a halo width; the other label rules set colors
                    // and leave the style's halo width unchanged.
                    layer.setProperties(
                            textColor(palette.highwayNameText),
                            textHaloColor(palette.textHalo),
                            textHaloWidth(1.5f)
                    );
                }

                // POI transit labels
                else if (id.equals("poi_transit")) {
                    // This exact test must stay above the poi prefix test, or poi_transit would
                    // get poiText.
                    layer.setProperties(
                            textColor(palette.poiTransitText),
                            textHaloColor(palette.textHalo)
                    );
                }

                // POI and airport labels
                else if (StringsKt.startsWith(id, "poi", false) || id.equals("airport")) {
                    layer.setProperties(
                            textColor(palette.poiText),
                            textHaloColor(palette.textHalo)
                    );
                }

                // Water labels
                else if (StringsKt.startsWith(id, "water", false)) {
                    layer.setProperties(
                            textColor(palette.waterText),
                            textHaloColor(palette.textHalo)
                    );
                }

                // Other labels
                else if (StringsKt.startsWith(id, "label_", false)) {
                    layer.setProperties(
                            textColor(palette.labelText),
                            textHaloColor(palette.textHalo)
                    );
                }
            }

            // -------------------------------------------------------------
            // Second pass over every layer, by type and id:
            //   - line id contains "path" or "pedestrian" → dark: #4A5363 at
            //     lineOpacity 0.6; light: white at lineOpacity 1.
            //   - line id contains "hatching"             → railLine line color.
            //   - line id starts with "aeroway"           → minorLine line color.
            //   - fill id == "road_area_pattern"          → dark: opacity 0; light: opacity 1.
            //   - fill id starts with "landuse_" (not residential/pitch)
            //     → dark: residential fill; light: per-id LANDUSE_COLORS lookup
            //     with residential fallback.
            //   - fill id == "aeroway_fill"               → residential fill.
            //   - fill id starts with "landcover_sand"/"landcover_ice" → dark: residential; light: #F5F0E1.
            // -------------------------------------------------------------
            final String layerId = layer.getId();
            // Re-reads the same id; because this chain runs after the first one, whatever it sets
            // wins where both chains match.
            Intrinsics.checkNotNullExpressionValue(layerId, "getId(...)");

            if (layer instanceof LineLayer) {
                // Path and pedestrian are tested before hatching and aeroway, so an id containing
                // both path and hatching gets the path colors. An id like road_minor_path already
                // got minorLine above and is overwritten here.
                if (StringsKt.contains(layerId, "path", false) ||
                        StringsKt.contains(layerId, "pedestrian", false)) {
                    // Light mode sets opacity 1 explicitly, which undoes the 0.6 left on the layer
                    // by an earlier dark call.
                    layer.setProperties(
                            lineColor(isDark ? "#4A5363" : "#FFFFFF"),
                            lineOpacity(isDark ? 0.6f : 1.0f)
                    );
                } else if (StringsKt.contains(layerId, "hatching", false)) {
                    layer.setProperties(lineColor(palette.railLine));
                } else if (StringsKt.startsWith(layerId, "aeroway", false)) {
                    layer.setProperties(lineColor(palette.minorLine));
                }
            } else if (layer instanceof FillLayer) {
                if (layerId.equals("road_area_pattern")) {
                    // As with path opacity, the light value 1 restores a pattern that an earlier
                    // dark call hid.
                    layer.setProperties(fillOpacity(isDark ? 0.0f : 1.0f));
                } else if (StringsKt.startsWith(layerId, "landuse_", false) &&
                        !layerId.equals("landuse_residential") &&
                        !layerId.equals("landuse_pitch")) {
                    // In dark mode every matching landuse layer gets the residential color, and no
                    // per-id lookup is made.
                    if (isDark) {
                        layer.setProperties(fillColor(palette.residential));
                    } else {
                        // Example: landuse_school maps to #F1F3E0, while an id absent from the
                        // map, such as landuse_industrial, yields null and falls back on the next
                        // line.
                        String mapped = (String) LANDUSE_COLORS.get(layerId);
                        layer.setProperties(fillColor(mapped != null ? mapped : palette.residential));
                    }
                } else if (layerId.equals("aeroway_fill")) {
                    // aeroway_fill is a fill layer, so the aeroway line rule above never reaches
                    // it; it gets residential in both modes.
                    layer.setProperties(fillColor(palette.residential));
                } else if (StringsKt.startsWith(layerId, "landcover_sand", false) ||
                        StringsKt.startsWith(layerId, "landcover_ice", false)) {
                    // Light mode uses a fixed sand tone that is not in the palette, and dark mode
                    // reuses residential.
                    layer.setProperties(fillColor(isDark ? palette.residential : "#F5F0E1"));
                }
            }
        }
    }
}
