/*
 * Single-argument function object whose invoke casts the stored target to the type its reifiedKind
 * expects and acts on the argument. Kind 0 writes text on the mirror button, 1 selects a place on
 * the map, 2 forwards to a Function0, 3 looks up a match in a CharSequence, 4 cancels a handle, 7
 * appends a line, 8 renders a collection element, and the default disconnects an
 * HttpURLConnection. A target of the wrong type only fails at invoke, as ClassCastException.
 */
package app.ui;

import android.net.Network;

import java.net.HttpURLConnection;

import app.actions.SharedActions;
import app.bike.BikeConnection;
import app.bike.BikeConnection2;
import app.dashride.util.DashRideUtils;
import app.device.BikeDevice;
import app.geocoding.Place;
import app.handles.CancelHandle;
import app.ranges.IndexRange;
import app.sidesheet.MapUtils;
import app.text.StringUtils;
import app.util.list.RandomAccessList;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.CoroutineScope;
import protocol.FrameCodec;

// Single-argument callbacks; the kind selects the behaviour and the type of the target. The
// bike-engine callbacks (5: map video packet, 6: bike network joined) stand in
// app.lambdas.IndexedCallback.
public final class MultiCaseLambda extends Lambda implements Function1 {

    public final int reifiedKind;
    public final Object target;

    /**
     * Default form: kind 2 wrapped around SharedActions.defaultAction.
     */
    public MultiCaseLambda() {
        super(1);
        this.reifiedKind = 2;
        this.target = SharedActions.defaultAction;
    }

    public MultiCaseLambda(int reifiedKind, Object target) {
        super(1);
        this.reifiedKind = reifiedKind;
        this.target = target;
    }

    /**
     * Kind 9 has no case of its own, so invoke reaches the default branch and disconnects this
     * connection.
     */
    public MultiCaseLambda(CoroutineScope coroutineScope, HttpURLConnection httpURLConnection) {
        super(1);
        this.reifiedKind = 9;
        this.target = httpURLConnection;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (reifiedKind) {
            case 0: {
                String it = (String) arg;
                Intrinsics.checkNotNullParameter(it, "it");
                MainScreenController controller = (MainScreenController) target;
                controller.mainBinding.mirrorButton.setText(it);
                return Unit.INSTANCE;
            }
            case 1: {
                Place it = (Place) arg;
                Intrinsics.checkNotNullParameter(it, "it");
                ((NavigationMapController) target).selectDestination(it);
                return Unit.INSTANCE;
            }
            case 2: {
                // The argument is only null-checked. The result is whatever the target Function0
                // returns, not Unit.
                Intrinsics.checkNotNullParameter(arg, "it");
                return ((Function0) target).invoke();
            }
            case 3: {
                IndexRange it = (IndexRange) arg;
                Intrinsics.checkNotNullParameter(it, "it");
                return StringUtils.findMatch((CharSequence) target, it);
            }
            case 4: {
                // The Throwable is not consulted: completion with or without a cause cancels the
                // handle.
                Throwable cause = (Throwable) arg;
                ((CancelHandle) target).cancel();
                return Unit.INSTANCE;
            }
            case 7: {
                String it = (String) arg;
                Intrinsics.checkNotNullParameter(it, "it");
                ((StringBuilder) target).append(it).append('\n');
                return Unit.INSTANCE;
            }
            case 8: {
                Object next = arg;
                // Reference equality catches a list that contains itself and prints it as (this
                // Collection); any other element, null included, goes through String.valueOf.
                return next == ((RandomAccessList) target) ? "(this Collection)" : String.valueOf(next);
            }
            default: {
                Throwable cause = (Throwable) arg;
                HttpURLConnection connection = (HttpURLConnection) target;
                // Any Throwable from disconnect is caught and handed to MapUtils.wrapException
                // instead of escaping directly from this branch.
                try {
                    connection.disconnect();
                } catch (Throwable failure) {
                    MapUtils.wrapException(failure);
                }
                return Unit.INSTANCE;
            }
        }
    }

}
