package app.geocoding;

import app.sidesheet.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The route being followed and the state of following it. BikeConnection.updateRoute matches each
 * fix onto the polyline and moves index and progress; this class holds the polyline's cumulative
 * lengths and segment bearings, builds the navigation snapshot for a matched position
 * (buildState), dead-reckons the shown position between fixes (predict) and gives the polyline
 * left ahead of a prediction (pointsAhead).
 */
public final class ActiveRoute {
    /** predict never runs further than this many seconds, nor this many metres, past the anchor. */
    public static final double MAX_PREDICT_S = 1.3;
    public static final double MAX_PREDICT_M = 45.0;

    public final RouteData route;
    public final LatLng2 destination;
    public final List<LatLng2> points;
    /** Polyline length from the first point to each point, in metres. */
    public final double[] cumulative;
    /** Bearing of each segment, in degrees. */
    public final double[] bearings;
    /** Polyline length, 1.0 when the route has no length, so scaling never divides by zero. */
    public final double length;
    /** Consecutive fresh fixes found beyond the off-route threshold. */
    public int offRouteCount;
    /** Current segment. */
    public int index;
    /** Distance along the polyline of the last on-route match, in metres. */
    public double progress;
    /** Last fix matched on route, the anchor for predict; null while off route. */
    public GpsFix lastMatched;
    public double matchedProgress;
    /** Distance along the polyline of the shown position; negative when none is shown yet. */
    public double shownProgress = -1.0;
    public double shownSpeed;
    public long lastPredictMs;
    /** Time of the last fix matched, so a repeated fix reuses lastState. */
    public long lastFixTime = Long.MIN_VALUE;
    public NavState lastState;

    public ActiveRoute(RouteData route, LatLng2 destination) {
        this.route = route;
        this.destination = destination;
        this.points = route.points;
        int size = points.size();
        this.cumulative = new double[size];
        this.bearings = new double[Math.max(1, size - 1)];
        for (int i = 1; i < size; i++) {
            cumulative[i] = cumulative[i - 1] + MapUtils.distance(points.get(i - 1), points.get(i));
        }
        for (int i = 0; i < size - 1; i++) {
            bearings[i] = MapUtils.bearing(points.get(i), points.get(i + 1));
        }
        double total = size > 0 ? cumulative[size - 1] : 0.0;
        this.length = total > 0.0 ? total : 1.0;
    }

    /**
     * The navigation snapshot for a fix matched on segment seg: position shown, distance along the
     * polyline, distance from the route, off-route flag, the segment bearing while on route, and the
     * matched point on the route from which the route ahead is drawn. The result is kept in
     * lastState.
     */
    public NavState buildState(GpsFix fix, int seg, LatLng2 shown, double along, double offDistance, boolean offRoute,
            Double segmentBearing, LatLng2 matched) {
        // Distances along the polyline are scaled to the distance the router reported.
        double scale = route.distance / length;
        double done = along * scale;
        double remaining = Math.max(0.0, route.distance - done);
        // The next step is the first one, other than the departure, starting more than 5 m ahead;
        // with none ahead, the last step.
        Maneuver2 next = null;
        double toNext = remaining;
        double stepStart = 0.0;
        for (Maneuver2 step : route.maneuvers) {
            if (step.maneuver != Maneuver.DEPART && stepStart > done + 5) {
                next = step;
                toNext = stepStart - done;
                break;
            }
            stepStart += step.distance;
        }
        if (next == null && !route.maneuvers.isEmpty()) {
            next = route.maneuvers.get(route.maneuvers.size() - 1);
        }
        double fraction = route.distance > 0 ? remaining / route.distance : 0.0;
        List<LatLng2> ahead;
        if (points.isEmpty()) {
            ahead = Collections.emptyList();
        } else {
            ahead = new ArrayList<>();
            ahead.add(matched);
            ahead.addAll(points.subList(Math.min(seg + 1, points.size() - 1), points.size()));
        }
        boolean arrived = MapUtils.distance(fix.position, destination) < Math.max(25.0, fix.accuracy);
        NavState state = new NavState(next, toNext, remaining, route.duration * fraction, shown, ahead, offRoute, arrived,
                segmentBearing, offDistance);
        lastState = state;
        return state;
    }

    /**
     * Dead-reckons the shown position along the route from the last on-route fix, at the given
     * speed in m/s (the fix's own speed when null). The shown speed eases toward the target so the
     * marker moves smoothly; a gap of more than 40 m ahead or 60 m behind jumps straight to it.
     * Returns null while off route, without a route bearing, below 1.5 m/s, or on a route of fewer
     * than two points.
     */
    public Prediction predict(long nowMs, Double speed) {
        GpsFix anchor = lastMatched;
        if (anchor == null) {
            shownProgress = -1.0;
            return null;
        }
        NavState state = lastState;
        if (state == null) {
            return null;
        }
        double v = speed != null ? speed : anchor.speed;
        if (state.offRoute || state.routeBearing == null || v < 1.5 || points.size() < 2) {
            shownProgress = -1.0;
            return null;
        }
        double end = cumulative[cumulative.length - 1];
        double dt = Math.min(Math.max((nowMs - anchor.time) / 1000.0, 0.0), MAX_PREDICT_S);
        double target = Math.min(matchedProgress + Math.min(v * dt, MAX_PREDICT_M), end);
        double frame = lastPredictMs > 0 ? Math.min(Math.max((nowMs - lastPredictMs) / 1000.0, 0.0), 0.5) : 0.0;
        lastPredictMs = nowMs;
        double gap = target - shownProgress;
        if (shownProgress < 0.0 || gap < -60.0 || gap > 40.0) {
            shownProgress = target;
            shownSpeed = v;
        } else {
            // The target speed closes a quarter of the gap per second, within 60-140% of the speed.
            double targetSpeed = Math.min(Math.max(v + gap * 0.25, v * 0.6), v * 1.4);
            shownSpeed += (targetSpeed - shownSpeed) * Math.min(1.0, 1.5 * frame);
            // Never more than 1.3 s of travel nor 45 m past the anchor, never backwards, never past
            // the end.
            double limit = Math.max(matchedProgress + Math.min(v * MAX_PREDICT_S, MAX_PREDICT_M), shownProgress);
            shownProgress = Math.min(Math.min(shownProgress + shownSpeed * frame, limit), end);
        }
        int i = 0;
        while (i < points.size() - 2 && cumulative[i + 1] < shownProgress) {
            i++;
        }
        double segment = cumulative[i + 1] - cumulative[i];
        double t = segment > 0 ? Math.min(Math.max((shownProgress - cumulative[i]) / segment, 0.0), 1.0) : 0.0;
        LatLng2 a = points.get(i);
        LatLng2 b = points.get(i + 1);
        LatLng2 position = new LatLng2(a.lat + (b.lat - a.lat) * t, a.lon + (b.lon - a.lon) * t);
        return new Prediction(position, bearings[i], shownProgress - matchedProgress, i);
    }

    /** The polyline ahead of a prediction, starting at the predicted point. */
    public List<LatLng2> pointsAhead(Prediction prediction) {
        List<LatLng2> ahead = new ArrayList<>();
        ahead.add(prediction.point);
        ahead.addAll(points.subList(Math.min(prediction.segIndex + 1, points.size() - 1), points.size()));
        return ahead;
    }
}
