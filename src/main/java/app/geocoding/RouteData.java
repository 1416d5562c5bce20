package app.geocoding;

import java.util.List;

/**
 * A computed route: its polyline, its steps, and the total distance in metres and time in seconds
 * reported by the router.
 */
public final class RouteData {
    public final List<LatLng2> points;
    public final List<Maneuver2> maneuvers;
    public final double distance;
    public final double duration;

    public RouteData(List<LatLng2> points, List<Maneuver2> maneuvers, double distance, double duration) {
        this.points = points;
        this.maneuvers = maneuvers;
        this.distance = distance;
        this.duration = duration;
    }
}
