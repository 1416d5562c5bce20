/*
 * Carries out small posted tasks, each as one case of run(). These update a hint text, a layout or
 * an animation, wire a back callback, forward camera and offline-map events to library helpers,
 * schedule a delayed profile task, run a Runnable with a follow-up call, pass a step text on, or
 * send bytes to the light controller. target and argument are only read when run() executes, so
 * each case acts on the objects' state at that moment, not at creation.
 */
package app.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.profileinstaller.ProfileInstallerInitializer;

import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.fenvanor.dashride.ui.RemoteControlActivity;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;

import java.util.List;
import java.util.Random;

import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineManager$getOfflineRegion$1;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegion$delete$1;
import org.maplibre.android.offline.OfflineRegion$invalidate$1;
import org.maplibre.android.offline.OfflineRegion$setObserver$1;
import org.maplibre.android.offline.OfflineRegion$updateMetadata$1;
import org.maplibre.android.offline.OfflineRegionError;
import org.maplibre.android.offline.OfflineRegionStatus;
import org.maplibre.android.snapshotter.MapSnapshot;
import org.maplibre.android.snapshotter.MapSnapshotter;

import app.bike.LightController;
import app.bike.MirrorRenderer;

/**
 * One Runnable class covers many posted tasks. value picks the case, and target and argument are
 * cast to the types that case expects. A value paired with the wrong objects fails with
 * ClassCastException only when the task runs.
 * The mirror renderer's data-bar frame (19) stands in app.lambdas.IndexedRunnable2.
 */
public final class DispatchRunnable2 implements Runnable {
    public final int value;
    public final Object target;
    public final Object argument;

    public DispatchRunnable2(Object target, int value, Object argument) {
        this.value = value;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.value) {
            // The Android Auto screen's test result text (0) stands in app.ui.TestResultText.
            case 1:
                // target must be the light settings panel and argument the hint string to show in
                // it.
                LightSettingsPanel lightSettingsPanel = (LightSettingsPanel) this.target;
                J1.k_2.e(lightSettingsPanel, "this$0");
                String hint = (String) this.argument;
                J1.k_2.e(hint, "$s");
                lightSettingsPanel.hintText.setText(hint);
                return;
            case 2:
                RemoteControlActivity remoteControlActivity = (RemoteControlActivity) this.target;
                J1.k_2.e(remoteControlActivity, "this$0");
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.argument;
                J1.k_2.e(layoutParams, "$lp");
                View surfaceView = remoteControlActivity.surface;
                // If the surface view has not been set yet, this branch ends in throw null, a
                // NullPointerException, and the layout params are never applied.
                if (surfaceView == null) {
                    J1.k_2.h("surface");
                    throw null;
                }
                surfaceView.setLayoutParams(layoutParams);
                return;
            case 3:
                View view = (View) this.target;
                J1.k_2.e(view, "$v");
                Animator animator = (Animator) this.argument;
                J1.k_2.e(animator, "$x");
                // The animator starts only if it is still the one stored in the view's tag under
                // that id and the view is shown. If a newer animator has replaced the tag or the
                // view is hidden, this posted start does nothing.
                if (view.getTag(2131296508) == animator && view.isShown()) {
                    animator.start();
                }
                return;
            case 4:
                ((E.b_2) this.target).h((Typeface) this.argument);
                return;
            case 5:
                a.o_2 componentActivity = (a.o_2) this.target;
                J1.k_2.e(componentActivity, "this$0");
                a.z_2 dispatcher = (a.z_2) this.argument;
                J1.k_2.e(dispatcher, "$dispatcher");
                androidx.fragment.app.K_2 fragmentActivity = (androidx.fragment.app.K_2) componentActivity;
                a.h backCallback = new a.h(dispatcher, fragmentActivity);
                fragmentActivity.a.a(backCallback);
                return;
            case 6:
                CameraInstance.d((CameraInstance) this.target, (CameraParametersCallback) this.argument);
                return;
            case 7:
                Runnable runnable = (Runnable) this.argument;
                g.p serialRunner = (g.p) this.target;
                serialRunner.getClass();
                // The finally block makes the target's follow-up call even when the runnable
                // throws. The exception still propagates, but the follow-up is not skipped.
                try {
                    runnable.run();
                    return;
                } finally {
                    serialRunner.a();
                }
            case 8:
                ((ProfileInstallerInitializer) this.target).getClass();
                // On API 28 and above the handler comes from a helper for the main looper; below
                // that, a plain Handler on the main looper is used.
                Handler createAsync = Build.VERSION.SDK_INT >= 28 ? h0.i.a(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // Math.max(1000, 1) is always 1000, so nextInt returns 0 to 999 and the task runs
                // 5000 to 5999 ms later. For example, a draw of 372 gives a 5372 ms delay.
                int iMax = Math.max(1000, 1);
                int delay = new Random().nextInt(iMax);
                createAsync.postDelayed(new g.m_2((Context) this.argument, 1), (long) delay + 5000);
                return;
            case 9:
                // Cases 9 to 17 only unpack target and argument and hand them to the map library's
                // static helpers. Each case fixes which object is the receiver and which is the
                // payload, so swapping them fails with ClassCastException when the task runs.
                OfflineManager.b((OfflineManager.MergeOfflineRegionsCallback) this.target, (String) this.argument);
                return;
            case 10:
                OfflineManager offlineManager = (OfflineManager) this.target;
                OfflineManager.GetOfflineRegionCallback getOfflineRegionCallback = (OfflineManager.GetOfflineRegionCallback) this.argument;
                OfflineManager$getOfflineRegion$1.b(offlineManager, getOfflineRegionCallback);
                return;
            case 11:
                OfflineRegion offlineRegion = (OfflineRegion) this.target;
                OfflineRegion.OfflineRegionDeleteCallback offlineRegionDeleteCallback = (OfflineRegion.OfflineRegionDeleteCallback) this.argument;
                OfflineRegion$delete$1.a(offlineRegion, offlineRegionDeleteCallback);
                return;
            case 12:
                OfflineRegion offlineRegion2 = (OfflineRegion) this.target;
                OfflineRegion.OfflineRegionInvalidateCallback offlineRegionInvalidateCallback = (OfflineRegion.OfflineRegionInvalidateCallback) this.argument;
                OfflineRegion$invalidate$1.b(offlineRegion2, offlineRegionInvalidateCallback);
                return;
            case 13:
                OfflineRegion.OfflineRegionObserver offlineRegionObserver = (OfflineRegion.OfflineRegionObserver) this.target;
                OfflineRegionError offlineRegionError = (OfflineRegionError) this.argument;
                OfflineRegion$setObserver$1.b(offlineRegionObserver, offlineRegionError);
                return;
            case 14:
                OfflineRegion.OfflineRegionObserver offlineRegionObserver2 = (OfflineRegion.OfflineRegionObserver) this.target;
                OfflineRegionStatus offlineRegionStatus = (OfflineRegionStatus) this.argument;
                OfflineRegion$setObserver$1.c(offlineRegionObserver2, offlineRegionStatus);
                return;
            case 15:
                OfflineRegion.OfflineRegionUpdateMetadataCallback offlineRegionUpdateMetadataCallback = (OfflineRegion.OfflineRegionUpdateMetadataCallback) this.target;
                String str = (String) this.argument;
                OfflineRegion$updateMetadata$1.b(offlineRegionUpdateMetadataCallback, str);
                return;
            case 16:
                MapSnapshot mapSnapshot = (MapSnapshot) this.argument;
                MapSnapshotter.b((MapSnapshotter) this.target, mapSnapshot);
                return;
            case 17:
                String str2 = (String) this.argument;
                MapSnapshotter.a((MapSnapshotter) this.target, str2);
                return;
            case 18:
                // target is the step callback and argument the text it receives.
                I1.l_2 step = (I1.l_2) this.target;
                J1.k_2.e(step, "$step");
                String stepText = (String) this.argument;
                J1.k_2.e(stepText, "$t");
                step.i(stepText);
                return;
            default:
                // Any value not matched above ends here, with target read as a Context and
                // argument as the bytes to send.
                Context context2 = (Context) this.target;
                byte[] arrayOfByte = (byte[]) this.argument;
                J1.k_2.e(arrayOfByte, "$data");
                // Send only when a characteristic is ready or the last error is at least 15 s old.
                if (LightController.writeCharacteristic != null || System.currentTimeMillis() - LightController.lastErrorTime >= 15000L) {
                    List list = LightController.deviceNames;
                    J1.k_2.b(context2);
                    // With no characteristic and an error 10 s ago, the task returns without
                    // sending and this payload is dropped, not queued. The same task 15 s after
                    // the error would send.
                    LightController.sendWithRetry(context2, arrayOfByte);
                }
                return;
        }
    }
}
