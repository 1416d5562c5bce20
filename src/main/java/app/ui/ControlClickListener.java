/*
 * Handles clicks for the navigation map screen: one listener class serves several buttons, and the
 * action index given at construction picks the behavior. Each branch works on its
 * NavigationMapController and on static BikeConnection state. The branches clear or cancel
 * navigation, start a route, open search or the menu, connect to a saved bike, or recenter.
 * Starting a route (action 1) does the most: it resets navigation counters, builds the
 * ActiveRoute, publishes the destination into the shared state, starts orientation sensing and
 * spawns the route sync thread.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.Editable;
import android.view.View;

import com.fenvanor.dashride.link.BikeService;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.bike.BikeTask;
import app.common.AppUtils;
import app.geocoding.ActiveRoute;
import app.geocoding.DriveScenario;
import app.geocoding.LatLng2;
import app.geocoding.OrientationTracker;
import app.geocoding.Place;
import app.geocoding.RouteData;

public final class ControlClickListener implements View.OnClickListener {
    public final int action;
    public final NavigationMapController controller;

    public ControlClickListener(NavigationMapController navigationMapController, int action) {
        this.action = action;
        this.controller = navigationMapController;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    // Cancels the route before clearing the query; action 4 does the same two
                    // steps in the other order and also hides the route panel.
                    BikeConnection.cancelNavigation();
                    controller.setSearchQuery("");
                    return;
                }
            case 1:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    controller.followLocation = true;
                    BikeConnection instance = BikeConnection.instance;
                    J1.k_2.e(DriveScenario.NORMAL, "scenario");
                    U1.d_2 state = BikeConnection.state;
                    BikeState current = (BikeState) state.c();
                    RouteData route = current.route;
                    // Both a route and a destination must be present in the current state;
                    // otherwise the click only turns on location following.
                    if (route != null) {
                        Place destination = current.destination;
                        if (destination != null) {
                            Context app = BikeConnection.app;
                            // If BikeConnection.app was never set, the branch throws here instead
                            // of going on.
                            if (app == null) {
                                J1.k_2.h("app");
                                throw null;
                            }
                            D.d_2.b(app, new Intent(app, BikeService.class));
                            instance.syncService();
                            // The flag is set before the thread starts, so a second click sees it
                            // and only one dash loop is started; nothing here resets it.
                            if (!BikeConnection.dashLoopRunning) {
                                BikeConnection.dashLoopRunning = true;
                                AppUtils.startThread(false, "dash-loop", BikeTask.DASH_LOOP, 23);
                            }
                            // Per-route counters start fresh: the time stamp is now, distance and
                            // heading are zero, and there is no last or previous fix, so figures
                            // from an earlier route don't carry over.
                            BikeConnection.navStartedAt = System.currentTimeMillis();
                            BikeConnection.navDistance = 0.0;
                            BikeConnection.navHeading = 0.0F;
                            BikeConnection.navLastFix = null;
                            BikeConnection.navPreviousFix = null;
                            LatLng2 target = destination.location;
                            BikeConnection.activeRoute = new ActiveRoute(route, target);
                            // syncService runs a second time now that activeRoute is set.
                            instance.syncService();
                            BikeConnection.routeStartedAt = System.currentTimeMillis();
                            BikeConnection.routeElapsed = 0L;
                            // Each attempt copies the latest state with the destination filled in,
                            // so changes made by a concurrent writer are kept. The loop exits only
                            // once this copy has replaced the value it was built from.
                            Object previous;
                            // Retry until the new state is published atomically
                            while (!state.b(previous = state.c(),
                                    BikeState.copy((BikeState) previous, null, false, false, false, destination, null, null, null, false, null,
                                    0.0F, null, null, null, false, null, null, false, null, 511919))) {}
                            OrientationTracker tracker = BikeConnection.orientationTracker;
                            // An existing tracker is reused; one is created only on first use.
                            if (tracker == null) {
                                Context trackerContext = BikeConnection.app;
                                if (trackerContext == null) {
                                    J1.k_2.h("app");
                                    throw null;
                                }
                                tracker = new OrientationTracker(trackerContext);
                            }
                            // Sensor listeners are registered only when the device has both an
                            // accelerometer and a magnetometer; otherwise the tracker is still
                            // stored but gets no readings.
                            if (tracker.accelerometer != null) {
                                Sensor magnetometer = tracker.magnetometer;
                                if (magnetometer != null) {
                                    SensorManager sensorManager = tracker.sensorManager;
                                    sensorManager.registerListener(tracker, magnetometer, 1);
                                    sensorManager.registerListener(tracker, tracker.accelerometer, 1);
                                }
                            }
                            BikeConnection.orientationTracker = tracker;
                            // The route sync thread starts last, after activeRoute, the state and
                            // the tracker are in place.
                            AppUtils.startThread(false, null, BikeTask.ROUTE_SYNC, 31);
                        }
                    }
                    return;
                }
            case 2:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    controller.searchAction.a();
                    return;
                }
            case 3:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    Editable text = controller.binding.searchInput.getText();
                    // Search opens only when the input has no text object or the check on its text
                    // succeeds.
                    if (text == null || R1.i.H0(text)) {
                        controller.openSearch();
                    }
                    return;
                }
            case 4:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    controller.setSearchQuery("");
                    BikeConnection.cancelNavigation();
                    // Visibility 8 is View.GONE, so the panel also stops taking layout space.
                    controller.binding.routePanel.setVisibility(8);
                    return;
                }
            case 5:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    controller.menuAction.a();
                    return;
                }
            case 6:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    // With no saved bike the QR scan action runs; with one, BikeConnection
                    // connects to it directly.
                    if (AppUtils.loadSavedBike(controller.activity) == null) {
                        controller.scanQrAction.a();
                    } else {
                        BikeConnection.instance.connect();
                    }
                    return;
                }
            default:
                {
                    NavigationMapController controller = this.controller;
                    J1.k_2.e(controller, "this$0");
                    controller.followLocation = true;
                    controller.binding.recenterButton.d(true);
                    // The recenter button is reset and the last displayState value is rendered
                    // again right away, rather than waiting for a new state.
                    controller.render((BikeState) BikeConnection.displayState.c(), true);
                    return;
                }
        }
    }
}
