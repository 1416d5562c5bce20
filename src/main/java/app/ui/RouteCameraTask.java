package app.ui;

import com.fenvanor.dashride.ui.RideDetailActivity;

import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;

/**
 * Fits the ride map's camera to the route: the case (0) of the merged Runnable app.ui.DeferredTask
 * that RouteMapReadyCallback posts, moved out of it.
 */
public final class RouteCameraTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * Parameter order differs from field order: kind comes last, after target, first and second.
     */
    public RouteCameraTask(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        int i = RideDetailActivity.STABILITY;
        RideDetailActivity activity = (RideDetailActivity) target;
        MapLibreMap m = (MapLibreMap) first;
        LatLngBounds.Builder b = (LatLngBounds.Builder) second;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Intrinsics.checkNotNullParameter(m, "$m");
        Intrinsics.checkNotNullParameter(b, "$b");
        try {
            // Padding is 40 dp on each side, converted to pixels. Any failure is caught
            // and passed to createFailure instead of propagating out of the posted task.
            m.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), activity.uiFactory().dp(40)));
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
    }
}
