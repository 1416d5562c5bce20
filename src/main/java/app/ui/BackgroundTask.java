/*
 * Bundles several small zero-argument actions behind one Thunk. The integer chosen at construction
 * selects a branch of invoke, and the single stored object is cast to whatever that branch
 * expects. Branches either run side effects on a controller or settings screen and return
 * UnitValue.INSTANCE, or hand back a value derived from the stored object. Every index without its
 * own case falls through to the iterator branch.
 */
package app.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.MediaCodec;
import android.os.PowerManager;
import android.util.Log;

import androidx.lifecycle.U_2;
import androidx.lifecycle.d0_2;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.bike.MapEncoder;
import app.bike.MirrorEncoder;
import app.bike.MirrorRenderer;
import app.bike.ScreenRecoveryTask;
import app.bike.UiThread;
import app.compat.SettingsScreen;
import app.connector.AdbKeyManager;
import app.connector.WirelessAdbHelper;
import app.dashride.util.DashRideUtils;
import app.download.CrashReporter;
import app.download.TrackingTask;
import app.sidesheet.MapUtils;

import collections.ByteUtils;
import core.Results;
import core.UnitValue;
import errors.ErrorText;
import functions.Thunk;
import runtime.Checks;
import runtime.LambdaBase;
import text.StringUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One Thunk class for several unrelated actions: android picks the case, and cloudSyncLauncher is
 * cast to whatever type that case needs.
 * The remote control's support detail (7), the command-client drop (8) and the two encoder drains
 * (10, 11) stand in app.lambdas.IndexedThunk; the ViewBuilder of MaintActivity (2) and
 * RidesActivity (3) in app.ui.ActivityAction.
 */
public final class BackgroundTask extends LambdaBase implements Thunk {
    /**
     * Branch selector read by invoke; values 0, 1, 4, 5 and 6 have their own cases, and any other
     * value takes the default branch.
     */
    public final int android;
    /**
     * Sole payload; its runtime type must match the branch chosen by android, or the cast in
     * invoke throws ClassCastException.
     */
    public final Object cloudSyncLauncher;

    public BackgroundTask(int i, Object obj) {
        super(0);
        this.android = i;
        this.cloudSyncLauncher = obj;
    }

    @Override
    public final Object invoke() {
        Object objInvoke;
        switch (this.android) {
            case 0:
                MainScreenController controller = (MainScreenController) this.cloudSyncLauncher;
                try {
                    // Key setup runs first, on the calling thread; a failure is handed to
                    // MapUtils.wrapException and its result is discarded, so the UI step below
                    // still runs.
                    AdbKeyManager.holder.setUp(controller.activity);
                } catch (Throwable th0) {
                    MapUtils.wrapException(th0);
                }
                // Posted through runOnUiThread so the follow-up action executes on the main
                // thread, whichever thread ran the key setup.
                controller.activity.runOnUiThread(new ControllerAction(controller, 1));
                return UnitValue.INSTANCE;
            case 1:
                MapScreenController mapScreen = (MapScreenController) this.cloudSyncLauncher;
                mapScreen.binding.map.post(new DispatchRunnable(1, mapScreen));
                return UnitValue.INSTANCE;
            case 4:
                ((SettingsScreen) this.cloudSyncLauncher).updateSummary();
                return UnitValue.INSTANCE;
            case 5:
                // Returns the stored list object itself, so the caller shares it with whoever
                // built this task.
                return (List) this.cloudSyncLauncher;
            case 6:
                return U_2.g((d0_2) this.cloudSyncLauncher);
            // The dash picture grab (9) stands in app.ui.DashFrameCapture.
            default:
                // Covers indexes 2, 3 and 7 upward as well as any negative value, each returning
                // whatever iterator() gives for the stored Iterable.
                return ((Iterable) this.cloudSyncLauncher).iterator();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged even
        // when it is a checked exception.
        throw (T) thrown;
    }
}
