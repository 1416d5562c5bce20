// Stand-in for the MapLibre SDK class of the same name, used only on the test class path because
// the native renderer cannot run under Robolectric. Signatures match the real SDK; bodies are plain.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

/** Padding is left, top, right, bottom in pixels, or null for none. */
public final class CameraPosition {
    public final LatLng target;
    public final double zoom;
    public final double tilt;
    public final double bearing;
    public final double[] padding;

    public CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
        this.padding = padding;
    }

    public static final class Builder {
        private LatLng target;
        private double zoom;
        private double tilt;
        private double bearing;
        private double[] padding;

        public Builder() {
        }

        public final Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public final Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public final Builder bearing(double bearing) {
            this.bearing = bearing;
            return this;
        }

        public final Builder tilt(double tilt) {
            this.tilt = tilt;
            return this;
        }

        public final Builder padding(double left, double top, double right, double bottom) {
            this.padding = new double[] {left, top, right, bottom};
            return this;
        }

        public final CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing, padding);
        }
    }
}
