/*
 * Immutable value holding a predicted point, a bearing, a metersAhead distance and a segment
 * index. equals and hashCode cover all four fields, comparing and hashing doubles with
 * Double.compare and Double.hashCode.
 */
package app.geocoding;

import kotlin.jvm.internal.Intrinsics;

public final class Prediction {
    public final LatLng2 point;
    public final double bearing;
    public final double metersAhead;
    public final int segIndex;

    /**
     * None of the arguments is checked. point may be null for equals, which uses areEqual, but
     * hashCode calls point.hashCode() and so needs it non-null.
     */
    public Prediction(LatLng2 point, double bearing, double metersAhead, int segIndex) {

        this.point = point;
        this.bearing = bearing;
        this.metersAhead = metersAhead;
        this.segIndex = segIndex;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Prediction)) return false;
        Prediction other = (Prediction) o;
        if (!Intrinsics.areEqual(this.point, other.point)) return false;
        if (Double.compare(this.bearing, other.bearing) != 0) return false;
        if (Double.compare(this.metersAhead, other.metersAhead) != 0) return false;
        // segIndex is compared as a plain int, with no range check anywhere in this class.
        return this.segIndex == other.segIndex;
    }

    public final int hashCode() {
        int result = this.point.hashCode();
        result = result * 31 + Double.hashCode(this.bearing);
        result = result * 31 + Double.hashCode(this.metersAhead);
        result = result * 31 + Integer.hashCode(this.segIndex);
        return result;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Prediction(point=");
        sb.append(this.point).append(", bearing=").append(this.bearing).append(", metersAhead=").append(this.metersAhead).append(", segIndex=").append(this.segIndex).append(")");
        return sb.toString();
    }

}
