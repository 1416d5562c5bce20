package com.fenvanor.dashride.render

import android.content.Context
import android.content.SharedPreferences

import com.fenvanor.dashride.Prefs

import java.util.Calendar

import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.PropertyFactory

/**
 * Map configuration persisted in [Prefs]. [textSize] drives the projection DPI,
 * [theme] resolves dark/light (auto follows the clock), [bannerSize]/[bannerRight]/
 * [bannerBottom] scale and place the maneuver banner, and [showEta]/[etaRight]
 * place the arrival readout.
 */
data class MapSettings(
    /** Default zoom. */
    val zoom: Float = 16.6f,
    /** Tilt in degrees. */
    val tilt: Int = 50,
    /** 0 small, 1 normal, 2 large. */
    val textSize: Int = 1,
    /** [THEME_LIGHT], [THEME_DARK] or [THEME_AUTO] (06-18h day, rest night). */
    val theme: Int = THEME_AUTO,
    /** Banner size step, index into [BANNER_SCALES]: 0 small, 1 medium, 2 large, 3 very large. */
    val bannerSize: Int = 0,
    val bannerRight: Boolean = false,
    val bannerBottom: Boolean = false,
    val showEta: Boolean = true,
    /** ETA card on the right side. */
    val etaRight: Boolean = false,
    /** Arrow panel centred. */
    val arrowCenter: Boolean = false,
    /** Building layers visible; applied by [applyDetail]. */
    val buildings3d: Boolean = true,
    /** POI layers visible; applied by [applyDetail]. */
    val pois: Boolean = true,
) {
    /** Three steps, one per [textSize]. */
    val dpi: Int get() = intArrayOf(240, 300, 380)[textSize.coerceIn(0, 2)]

    /**
     * Any theme value other than light or dark, including an unknown stored value, falls through
     * to the clock.
     */
    fun isDark(now: Calendar = Calendar.getInstance()): Boolean = when (theme) {
        THEME_LIGHT -> false
        THEME_DARK -> true
        else -> { // auto: day 06-18h
            // Night runs from 18:00 to before 06:00, so 17:59 is light and 18:00 is dark.
            val h = now.get(Calendar.HOUR_OF_DAY); h < 6 || h >= 18
        }
    }

    // Always the light style; STYLE_DARK is not used here.
    fun getStyleUrl() = STYLE_LIGHT

    /** Persists the settings, makes them [current] and notifies [onChanged]. */
    fun save(ctx: Context) {
        // apply() writes to disk in the background, so reading the prefs straight after saving
        // still sees the new values in memory.
        Prefs.of(ctx).edit()
            .putFloat("map_zoom", zoom)
            .putInt("map_tilt", tilt)
            .putInt("map_text", textSize)
            .putInt("map_theme", theme)
            .putInt("map_banner_size2", bannerSize)
            .putBoolean("map_banner_right", bannerRight)
            .putBoolean("map_banner_bottom", bannerBottom)
            .putBoolean("map_eta", showEta)
            .putBoolean("map_eta_right", etaRight)
            .putBoolean("map_arrow_center", arrowCenter)
            .putBoolean("map_3d", buildings3d)
            .putBoolean("map_pois", pois)
            .apply()
        // current is replaced before onChanged runs, so the listener reads the new settings.
        current = this
        onChanged?.invoke()
    }

    companion object {
        /**
         * Volatile so other threads see a replaced instance; the fields are vals, so swapping this
         * reference is the only way settings change.
         */
        @Volatile var current: MapSettings = MapSettings()
            private set

        /** Called after [save]. */
        @Volatile var onChanged: (() -> Unit)? = null

        /** [bannerSize] indexes this. */
        val BANNER_SCALES = floatArrayOf(0.55f, 0.72f, 0.88f, 1.10f)

        /**
         * These values are stored as ints under map_theme, so renumbering them would change saved
         * themes.
         */
        const val THEME_LIGHT = 0
        const val THEME_DARK = 1
        const val THEME_AUTO = 2

        const val STYLE_LIGHT = "https://tiles.openfreemap.org/styles/liberty"
        const val STYLE_DARK = "https://tiles.openfreemap.org/styles/dark"

        /** Label layers hidden by [applyLean]. */
        private val HEAVY_LABELS = listOf(
            "road_one_way_arrow",
            "road_one_way_arrow_opposite",
            "highway-name-path",
            "waterway_line_label",
            "water_name_point_label", "water_name_line_label",
            "highway-shield-non-us", "highway-shield-us-interstate",
            "road_shield_us",
            "airport",
            "label_state",
            "label_country_3", "label_country_2", "label_country_1",
        )

        /** Hides [HEAVY_LABELS] and spaces the road-name labels further apart. */
        fun applyLean(s: Style) {
            // A layer the loaded style lacks is skipped by the safe call, so this list may name
            // ids a style does not have.
            for (id in HEAVY_LABELS) {
                s.getLayer(id)?.setProperties(PropertyFactory.visibility("none"))
            }
            for (id in listOf("highway-name-minor", "highway-name-major")) {
                // Road-name labels repeat along a line every 700 pixels, so longer roads show
                // fewer repeats.
                s.getLayer(id)?.setProperties(PropertyFactory.symbolSpacing(700f))
            }
        }

        /** Shows or hides the building and POI layers according to [cfg]. */
        fun applyDetail(s: Style, cfg: MapSettings) {
            // Layers are matched by id prefix, so every building and poi layer is toggled and all
            // other layers are left as they are.
            for (layer in s.layers) {
                val on = when {
                    layer.id.startsWith("building") -> cfg.buildings3d
                    layer.id.startsWith("poi") -> cfg.pois
                    else -> continue
                }
                layer.setProperties(PropertyFactory.visibility(if (on) "visible" else "none"))
            }
        }

        /** Reads the saved settings into [current]; the old map_banner_big flag maps to size 3. */
        fun load(ctx: Context): MapSettings {
            val p: SharedPreferences = Prefs.of(ctx)
            // Defaults come from a fresh instance, so the constructor defaults apply when a key is
            // absent.
            val d = MapSettings()
            // Stored values are not range-checked here; only dpi clamps textSize to 0..2.
            current = MapSettings(
                zoom = p.getFloat("map_zoom", d.zoom),
                tilt = p.getInt("map_tilt", d.tilt),
                textSize = p.getInt("map_text", d.textSize),
                theme = p.getInt("map_theme", d.theme),
                bannerSize = p.getInt("map_banner_size2",
                    if (p.getBoolean("map_banner_big", false)) 3 else d.bannerSize),
                bannerBottom = p.getBoolean("map_banner_bottom", d.bannerBottom),
                bannerRight = p.getBoolean("map_banner_right", d.bannerRight),
                showEta = p.getBoolean("map_eta", d.showEta),
                etaRight = p.getBoolean("map_eta_right", d.etaRight),
                arrowCenter = p.getBoolean("map_arrow_center", d.arrowCenter),
                buildings3d = p.getBoolean("map_3d", d.buildings3d),
                pois = p.getBoolean("map_pois", d.pois),
            )
            return current
        }
    }
}
