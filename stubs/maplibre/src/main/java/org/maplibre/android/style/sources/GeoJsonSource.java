// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.style.sources;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

/** Keeps the last data set (a FeatureCollection, Feature or JSON string) in the field geoJson. */
public final class GeoJsonSource extends Source {
    private Object geoJson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, FeatureCollection features) {
        super(id);
        this.geoJson = features;
    }

    public final void setGeoJson(Feature feature) {
        this.geoJson = feature;
    }

    public final void setGeoJson(String json) {
        this.geoJson = json;
    }
}
