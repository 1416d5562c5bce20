/*
 * Holds an immutable set of map display options that save writes to private SharedPreferences,
 * then publishes as the shared current value before invoking changeListener. Value equality over
 * all 21 fields lets callers detect a changed configuration. marginRect turns percentage margins
 * into a pixel rectangle, and isNightMode resolves the theme setting against the clock.
 */
package app.map.grab;

import android.content.Context;
import android.graphics.RectF;

import java.util.Calendar;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/**
 * Ajustes del mapa.
 */
public final class MapSettings {
    /**
     * Camera zoom in follow mode; CameraMoveTask uses 0.6 less when not following.
     */
    public final float zoom;
    /**
     * Passed unchanged as the camera tilt.
     */
    public final int tilt;
    public final int textSize;
    /**
     * 1 forces night, 0 forces day; any other value, such as the default 2, follows the clock.
     */
    public final int theme;
    public final int bannerSize;
    /**
     * Moves CameraMoveTask's sideways follow shift from the left padding to the right padding.
     */
    public final boolean bannerRight;
    public final boolean bannerBottom;
    public final boolean showEta;
    public final boolean etaRight;
    /**
     * When set, CameraMoveTask adds no top offset and no sideways shift, so the target sits at the
     * center of the margin area.
     */
    public final boolean arrowCenter;
    /**
     * Margins are percentages of the width or height, as read by marginRect.
     */
    public final int marginL;
    public final int marginT;
    public final int marginR;
    public final int marginB;
    public final boolean marginsLabels;
    /**
     * CameraMoveTask compares buildings3d and pois as a pair to decide whether layer visibility
     * must be reapplied.
     */
    public final boolean buildings3d;
    public final boolean pois;
    public final boolean alerts;
    public final boolean dataBox;
    public final int gauge;
    public final boolean autoZoom;

    /**
     * Defaults: zoom 16.6, tilt 50, automatic theme, no margins, with ETA, 3D buildings, POIs,
     * alerts and auto zoom on.
     */
    public MapSettings() {
        this(16.6f, 50, 1, 2,
                0, false, false, true, false, false,
                0, 0, 0, 0, false, true, true, true, false, 0, true);
    }

    public MapSettings(
            float zoom,
            int tilt,
            int textSize,
            int theme,
            int bannerSize,
            boolean bannerRight,
            boolean bannerBottom,
            boolean showEta,
            boolean etaRight,
            boolean arrowCenter,
            int marginL,
            int marginT,
            int marginR,
            int marginB,
            boolean marginsLabels,
            boolean buildings3d,
            boolean pois,
            boolean alerts,
            boolean dataBox,
            int gauge,
            boolean autoZoom) {
        this.zoom = zoom;
        this.tilt = tilt;
        this.textSize = textSize;
        this.theme = theme;
        this.bannerSize = bannerSize;
        this.bannerRight = bannerRight;
        this.bannerBottom = bannerBottom;
        this.showEta = showEta;
        this.etaRight = etaRight;
        this.arrowCenter = arrowCenter;
        this.marginL = marginL;
        this.marginT = marginT;
        this.marginR = marginR;
        this.marginB = marginB;
        this.marginsLabels = marginsLabels;
        this.buildings3d = buildings3d;
        this.pois = pois;
        this.alerts = alerts;
        this.dataBox = dataBox;
        this.gauge = gauge;
        this.autoZoom = autoZoom;
    }

    /**
     * Los cuatro márgenes del mapa recortados en un rectángulo.
     */
    public RectF marginRect(float width, float height) {
        // For width 1000 with marginL 10 and marginR 20, left is 100 and right is 800; the
        // rectangle has positive size only while each opposite pair sums to less than 100.
        return new RectF(
                width * marginL / 100f, height * marginT / 100f,
                width * (1 - marginR / 100f), height * (1 - marginB / 100f));
    }

    /**
     * Guarda los ajustes, los deja como actuales y avisa al oyente de cambios.
     */
    public void save(Context ctx) {
        // apply() queues the write in the background, so current and the listener are updated
        // before the values reach disk.
        ctx.getSharedPreferences("dashride", Context.MODE_PRIVATE).edit()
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
                .putInt("map_m_l", marginL)
                .putInt("map_m_t", marginT)
                .putInt("map_m_r", marginR)
                .putInt("map_m_b", marginB)
                .putBoolean("map_m_labels", marginsLabels)
                .putBoolean("map_3d", buildings3d)
                .putBoolean("map_pois", pois)
                .putBoolean("map_alerts", alerts)
                .putBoolean("map_databox", dataBox)
                .putInt("map_gauge", gauge)
                .putBoolean("map_autozoom", autoZoom)
                .apply();
        // Setting current comes before the listener runs, so a listener that reads current already
        // sees these settings.
        current = this;
        // Reading the volatile field once into a local keeps a concurrent reset to null between
        // the check and the call from causing a failure.
        Function0 listener = MapSettings.changeListener;
        if (listener != null)
            listener.invoke();
    }

    /**
     * Volatile so other threads see the latest saved instance; it holds the defaults until the
     * first save.
     */
    public static volatile MapSettings current = new MapSettings();

    /**
     * A single listener slot; null means no one is notified.
     */
    public static volatile Function0 changeListener;

    /**
     * Identificadores de capas del estilo.
     */
    public static final List<String> labelLayerIds = CollectionsKt.listOf("road_one_way_arrow", "road_one_way_arrow_opposite", "highway-name-path", "waterway_line_label", "water_name_point_label", "water_name_line_label", "highway-shield-non-us", "highway-shield-us-interstate", "road_shield_us", "airport", "label_state", "label_country_3", "label_country_2", "label_country_1");

    public static final float[] zoomScales = new float[]{0.55f, 0.72f, 0.88f, 1.1f};

    /**
     * {@code true} en el modo noche (tema oscuro). El automático cuenta como noche de 18:00 a 6:00.
     */
    public static boolean isNightMode(MapSettings cfg) {
        // Uses the default time zone; the hours 18 to 23 and 0 to 5 count as night, so 17:59 is
        // day and 18:00 is night.
        Calendar cal = Calendar.getInstance();
        return switch (cfg.theme) {
            case 1 -> true;
            case 0 -> false;
            default -> { // automático: de 18:00 a 6:00
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                yield hour >= 18 || hour < 6;
            }
        };
    }

    /**
     * Compares zoom with Float.compare, matching Float.hashCode in hashCode, so equal objects
     * always share a hash.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MapSettings)) {
            return false;
        }
        MapSettings other = (MapSettings) o;
        if (Float.compare(zoom, other.zoom) != 0) {
            return false;
        }
        if (tilt != other.tilt) {
            return false;
        }
        if (textSize != other.textSize) {
            return false;
        }
        if (theme != other.theme) {
            return false;
        }
        if (bannerSize != other.bannerSize) {
            return false;
        }
        if (bannerRight != other.bannerRight) {
            return false;
        }
        if (bannerBottom != other.bannerBottom) {
            return false;
        }
        if (showEta != other.showEta) {
            return false;
        }
        if (etaRight != other.etaRight) {
            return false;
        }
        if (arrowCenter != other.arrowCenter) {
            return false;
        }
        if (marginL != other.marginL) {
            return false;
        }
        if (marginT != other.marginT) {
            return false;
        }
        if (marginR != other.marginR) {
            return false;
        }
        if (marginB != other.marginB) {
            return false;
        }
        if (marginsLabels != other.marginsLabels) {
            return false;
        }
        if (buildings3d != other.buildings3d) {
            return false;
        }
        if (pois != other.pois) {
            return false;
        }
        if (alerts != other.alerts) {
            return false;
        }
        if (dataBox != other.dataBox) {
            return false;
        }
        if (gauge != other.gauge) {
            return false;
        }
        return autoZoom == other.autoZoom;
    }

    @Override
    public final int hashCode() {
        // Follows the usual multiply-by-31 chain over the same fields as equals, in declaration
        // order.
        int hash = Float.hashCode(zoom) * 31;
        hash = (Integer.hashCode(tilt) + hash) * 31;
        hash = (Integer.hashCode(textSize) + hash) * 31;
        hash = (Integer.hashCode(theme) + hash) * 31;
        hash = ((((((Integer.hashCode(bannerSize) + hash) * 31 + Boolean.hashCode(bannerRight)) * 31 + Boolean.hashCode(bannerBottom)) * 31 + Boolean.hashCode(showEta)) * 31 + Boolean.hashCode(etaRight)) * 31 + Boolean.hashCode(arrowCenter)) * 31;
        hash = (Integer.hashCode(marginL) + hash) * 31;
        hash = (Integer.hashCode(marginT) + hash) * 31;
        hash = (Integer.hashCode(marginR) + hash) * 31;
        hash = ((((((Integer.hashCode(marginB) + hash) * 31 + Boolean.hashCode(marginsLabels)) * 31 + Boolean.hashCode(buildings3d)) * 31 + Boolean.hashCode(pois)) * 31 + Boolean.hashCode(alerts)) * 31 + Boolean.hashCode(dataBox)) * 31;
        hash = (Integer.hashCode(gauge) + hash) * 31;
        return Boolean.hashCode(autoZoom) + hash;
    }

    @Override
    public final String toString() {
        return "MapSettings(zoom=" + zoom + ", tilt=" + tilt + ", textSize=" + textSize + ", theme=" + theme
                + ", bannerSize=" + bannerSize + ", bannerRight=" + bannerRight + ", bannerBottom=" + bannerBottom
                + ", showEta=" + showEta + ", etaRight=" + etaRight + ", arrowCenter=" + arrowCenter
                + ", marginL=" + marginL + ", marginT=" + marginT + ", marginR=" + marginR + ", marginB=" + marginB
                + ", marginsLabels=" + marginsLabels + ", buildings3d=" + buildings3d + ", pois=" + pois
                + ", alerts=" + alerts + ", dataBox=" + dataBox + ", gauge=" + gauge + ", autoZoom=" + autoZoom + ")";
    }
}
