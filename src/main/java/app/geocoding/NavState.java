/*
 * Snapshot of navigation progress as an immutable value. It holds the next maneuver, the distance
 * to it, the remaining distance and time, and the position snapped onto the route. It also holds
 * the route ahead, the off-route and arrival flags, the route bearing and the distance to the
 * route. equals and hashCode cover all ten fields in the same order, with double fields going
 * through Double.compare and Double.hashCode. next and routeBearing may be null, and snapped is
 * checked in the constructor. hashCode also requires routeAhead to be non-null.
 */
package app.geocoding;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

public final class NavState {
    public final Maneuver2 next;
    public final double distanceToNext;
    public final double remainingDistance;
    public final double remainingTime;
    public final LatLng2 snapped;
    /**
     * The list's element type is not declared. It is compared and hashed through List equality,
     * element by element.
     */
    public final List routeAhead;
    public final boolean offRoute;
    public final boolean arrived;
    public final Double routeBearing;
    public final double distanceToRoute;

    public NavState(Maneuver2 next, double distanceToNext, double remainingDistance, double remainingTime, LatLng2 snapped, List routeAhead, boolean offRoute, boolean arrived, Double routeBearing, double distanceToRoute) {
        // Only snapped is null-checked. next and routeBearing are allowed to be null, and
        // routeAhead is not checked here.
        Intrinsics.checkNotNullParameter(snapped, "snapped");
        this.next = next;
        this.distanceToNext = distanceToNext;
        this.remainingDistance = remainingDistance;
        this.remainingTime = remainingTime;
        this.snapped = snapped;
        this.routeAhead = routeAhead;
        this.offRoute = offRoute;
        this.arrived = arrived;
        this.routeBearing = routeBearing;
        this.distanceToRoute = distanceToRoute;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NavState)) return false;
        NavState other = (NavState) o;
        // areEqual lets two null next values compare equal.
        if (!Intrinsics.areEqual(this.next, other.next)) return false;
        if (Double.compare(this.distanceToNext, other.distanceToNext) != 0) return false;
        if (Double.compare(this.remainingDistance, other.remainingDistance) != 0) return false;
        if (Double.compare(this.remainingTime, other.remainingTime) != 0) return false;
        if (!Intrinsics.areEqual(this.snapped, other.snapped)) return false;
        if (!Intrinsics.areEqual(this.routeAhead, other.routeAhead)) return false;
        if (this.offRoute != other.offRoute) return false;
        if (this.arrived != other.arrived) return false;
        if (!Intrinsics.areEqual(this.routeBearing, other.routeBearing)) return false;
        return Double.compare(this.distanceToRoute, other.distanceToRoute) == 0;
    }

    public final int hashCode() {
        // bearingHash stays 0 when routeBearing is null, matching how a null next contributes 0 at
        // the start.
        int bearingHash = 0;
        int result = this.next == null ? 0 : this.next.hashCode();
        result = result * 31 + Double.hashCode(this.distanceToNext);
        result = result * 31 + Double.hashCode(this.remainingDistance);
        result = result * 31 + Double.hashCode(this.remainingTime);
        result = result * 31 + this.snapped.hashCode();
        // This call dereferences routeAhead directly, which is why hashing needs a non-null list.
        result = result * 31 + this.routeAhead.hashCode();
        result = result * 31 + Boolean.hashCode(this.offRoute);
        result = result * 31 + Boolean.hashCode(this.arrived);
        if (this.routeBearing != null) {
            bearingHash = this.routeBearing.hashCode();
        }

        result = result * 31 + bearingHash;
        result = result * 31 + Double.hashCode(this.distanceToRoute);
        return result;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("NavState(next=");
        // The builder appends every field in declaration order, so the output mirrors the
        // constructor's argument order.
        sb.append(this.next).append(", distanceToNext=").append(this.distanceToNext).append(", remainingDistance=").append(this.remainingDistance).append(", remainingTime=").append(this.remainingTime).append(", snapped=").append(this.snapped).append(", routeAhead=");
        sb.append(this.routeAhead).append(", offRoute=").append(this.offRoute).append(", arrived=").append(this.arrived).append(", routeBearing=").append(this.routeBearing).append(", distanceToRoute=").append(this.distanceToRoute);
        sb.append(")");
        return sb.toString();
    }


}
