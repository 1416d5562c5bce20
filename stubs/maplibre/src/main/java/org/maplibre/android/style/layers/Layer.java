// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the property values set, by property name, in the field properties. */
public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> value : values) {
            properties.put(value.name, value);
        }
    }

    public String getId() {
        return id;
    }
}
