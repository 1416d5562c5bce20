package app.geocoding;

import com.fenvanor.dashride.nav.LatLng;
import com.fenvanor.dashride.nav.OsrmRouter;
import com.fenvanor.dashride.nav.Route;
import com.fenvanor.dashride.nav.Step;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes a route with the app's OSRM router (OsrmRouter) and hands it back as RouteData with
 * this package's point and step types.
 */
public final class RouteCalculator {
    private RouteCalculator() {
    }

    /**
     * Route from one point to another. A heading, when given, asks the router to leave in that
     * direction. Network and router errors are thrown to the caller.
     */
    public static RouteData calculate(LatLng2 from, LatLng2 to, Float heading) {
        Route route = OsrmRouter.INSTANCE.route(new LatLng(from.lat, from.lon), new LatLng(to.lat, to.lon), heading);
        List<LatLng2> points = new ArrayList<>(route.getPoints().size());
        for (LatLng p : route.getPoints()) {
            points.add(new LatLng2(p.getLat(), p.getLon()));
        }
        List<Maneuver2> steps = new ArrayList<>(route.getSteps().size());
        for (Step s : route.getSteps()) {
            steps.add(new Maneuver2(new LatLng2(s.getLocation().getLat(), s.getLocation().getLon()),
                    Maneuver.valueOf(s.getManeuver().name()), s.getRoundaboutExit(), s.getName(), s.getDistance(),
                    s.getDuration()));
        }
        return new RouteData(points, steps, route.getDistance(), route.getDuration());
    }
}
