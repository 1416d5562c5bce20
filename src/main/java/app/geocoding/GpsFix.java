/*
 * Holds one position fix as an immutable value: position, accuracy, speed, an optional bearing, a
 * time value and a reliable flag. equals and hashCode both cover all six fields in the same order.
 * Floats are compared with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f, which
 * keeps equals consistent with Float.hashCode.
 */
package app.geocoding;

import kotlin.jvm.internal.Intrinsics;

public final class GpsFix {
    public final LatLng2 position;
    public final float accuracy;
    public final float speed;
    public final Float bearing;     // Float? — puede faltar
    public final long time;
    public final boolean reliable;  // reliable flag

    public GpsFix(LatLng2 pos, float accuracy, float speed, Float bearing, long time, boolean reliable) {
        // Only pos is null-checked. bearing may be null, and the primitive fields cannot be.
        Intrinsics.checkNotNullParameter(pos, "pos");
        this.position = pos;
        this.accuracy = accuracy;
        this.speed = speed;
        this.bearing = bearing;
        this.time = time;
        this.reliable = reliable;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GpsFix)) return false;
        GpsFix other = (GpsFix) o;
        if (!Intrinsics.areEqual(this.position, other.position)) return false;
        if (Float.compare(this.accuracy, other.accuracy) != 0) return false;
        if (Float.compare(this.speed, other.speed) != 0) return false;
        // areEqual treats two null bearings as equal, and a null bearing as unequal to any value.
        if (!Intrinsics.areEqual(this.bearing, other.bearing)) return false;
        if (this.time != other.time) return false;
        return this.reliable == other.reliable;
    }

    public final int hashCode() {
        int result = this.position.hashCode();
        result = result * 31 + Float.hashCode(this.accuracy);
        result = result * 31 + Float.hashCode(this.speed);
        // A missing bearing hashes as 0, so a null bearing and any bearing whose hash is 0 mix in
        // the same way.
        result = result * 31 + (this.bearing == null ? 0 : this.bearing.hashCode());
        result = result * 31 + Long.hashCode(this.time);
        result = result * 31 + Boolean.hashCode(this.reliable);
        return result;
    }

    public final String toString() {
        // The printed prefix is "Fix(", not the class name.
        StringBuilder sb = new StringBuilder("Fix(pos=");
        sb.append(this.position).append(", accuracy=").append(this.accuracy).append(", speed=").append(this.speed).append(", bearing=").append(this.bearing).append(", time=").append(this.time).append(", reliable=").append(this.reliable).append(")");
        return sb.toString();
    }
}
