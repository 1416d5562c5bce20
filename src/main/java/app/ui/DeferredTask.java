/*
 * Runs one of many deferred actions, chosen by kind, using three captured Objects whose types
 * depend on that kind. Each case casts target, first and second to what it needs, acts once and
 * returns. The cases cover font metadata loading on an executor, fragment transition steps,
 * forwarding MapLibre offline operation results to their callbacks, dialogs for the dashboard
 * connection (a notice, a timeout report and an app picker), and a GL frame snapshot. Every other
 * kind runs a projector capture. Callers must pair each kind with matching argument types, or the
 * casts fail.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.fenvanor.dashride.link.ProjectorServer;

import app.bike.BikeConnection;
import app.bike.MirrorRenderer;
import app.connector.AdbKeyManager;
import app.connector.AppEntry;
import app.connector.AppPickerListener;
import app.connector.PickerDismissListener;
import app.connector.WirelessAdbHelper;
import app.download.CrashReporter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.maplibre.android.offline.OfflineManager;
import org.maplibre.android.offline.OfflineManager$createOfflineRegion$1;
import org.maplibre.android.offline.OfflineManager$getOfflineRegion$1;
import org.maplibre.android.offline.OfflineManager$listOfflineRegions$1;
import org.maplibre.android.offline.OfflineManager$mergeOfflineDatabaseFiles$1;
import org.maplibre.android.offline.OfflineRegion;
import org.maplibre.android.offline.OfflineRegion$delete$1;
import org.maplibre.android.offline.OfflineRegion$getStatus$1;
import org.maplibre.android.offline.OfflineRegion$invalidate$1;
import org.maplibre.android.offline.OfflineRegion$updateMetadata$1;
import org.maplibre.android.offline.OfflineRegionStatus;

/**
 * Runnable whose body is chosen by {@code kind}; the other fields hold the
 * values captured at the call site. The ride map's camera fit (0) stands in app.ui.RouteCameraTask.
 */
public final class DeferredTask implements Runnable {

    /**
     * Selects the branch in run(): values 1 to 21 each have their own case, and every other value,
     * including 0, reaches the default capture.
     */
    public final int kind;
    /**
     * Cast in run() to the kind's receiver, such as an OfflineManager, an OfflineRegion, an
     * Activity, a MirrorRenderer or a Bitmap; a mismatched type fails with ClassCastException.
     */
    public final Object target;
    public final Object first;
    public final Object second;

    /**
     * Arguments come in (target, first, second, kind) order, with kind last, which differs from
     * the field order above.
     */
    public DeferredTask(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                A.b_2 loader = (A.b_2) target;
                i2.d_2 callback = (i2.d_2) first;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) second;
                loader.getClass();
                try {
                    // A null lookup result becomes a RuntimeException, so the catch below reports
                    // it through the callback instead of going on with no configuration.
                    Y.g_2 config = i2.l_2.p((Context) loader.b);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    Y.r_2 metadataLoader = (Y.r_2) (Y.j_2) config.b;
                    // The executor is stored while holding the monitor of metadataLoader.d, before
                    // loading is started with a Y.m_2 wrapping the same callback and executor.
                    synchronized (metadataLoader.d) {
                        metadataLoader.f = executor;
                    }
                    ((Y.j_2) config.b).l(new Y.m_2(callback, executor));
                } catch (Throwable th) {
                    // Any failure, the missing provider included, reaches the callback, and the
                    // executor is shut down so that it accepts no further tasks.
                    callback.O(th);
                    executor.shutdown();
                }
                return;
            }
            case 2: {
                ViewGroup container = (ViewGroup) target;
                View viewToAnimate = (View) first;
                androidx.fragment.app.e_2 effect = (androidx.fragment.app.e_2) second;
                J1.k_2.e(container, "$container");
                J1.k_2.e(effect, "this$0");
                // The pending transition of the view on the container is ended before effect is
                // passed on to effect.c.a.c.
                container.endViewTransition(viewToAnimate);
                effect.c.a.c(effect);
                return;
            }
            case 3: {
                androidx.fragment.app.m_2 controller = (androidx.fragment.app.m_2) second;
                J1.k_2.e(controller, "this$0");
                androidx.fragment.app.F_2 inFragment = ((androidx.fragment.app.B0_2) target).c;
                androidx.fragment.app.F_2 outFragment = ((androidx.fragment.app.B0_2) first).c;
                androidx.fragment.app.u0_2 transitionImpl = androidx.fragment.app.p0_2.a;
                J1.k_2.e(inFragment, "inFragment");
                J1.k_2.e(outFragment, "outFragment");
                J1.k_2.e(controller.n, "sharedElements");
                // controller.o decides whose enter-transition callback is read: the outgoing
                // fragment's when true, the incoming fragment's otherwise.
                if (controller.o) {
                    outFragment.getEnterTransitionCallback();
                } else {
                    inFragment.getEnterTransitionCallback();
                }
                return;
            }
            case 4: {
                J1.k_2.e((androidx.fragment.app.w0_2) target, "$impl");
                Rect lastInEpicenterRect = (Rect) second;
                J1.k_2.e(lastInEpicenterRect, "$lastInEpicenterRect");
                androidx.fragment.app.w0_2.j((View) first, lastInEpicenterRect);
                return;
            }
            case 5: {
                // Cases 5 to 16 each pass the captured manager or region and its callback to the
                // helper for that offline operation, together with one more value that is either a
                // String or the operation's result: a region, a region array or a status.
                OfflineManager$createOfflineRegion$1.a((OfflineManager) target, (OfflineManager.CreateOfflineRegionCallback) first, (String) second);
                return;
            }
            case 6: {
                OfflineManager$createOfflineRegion$1.b((OfflineManager) target, (OfflineManager.CreateOfflineRegionCallback) first, (OfflineRegion) second);
                return;
            }
            case 7: {
                OfflineManager$getOfflineRegion$1.a((OfflineManager) target, (OfflineManager.GetOfflineRegionCallback) first, (OfflineRegion) second);
                return;
            }
            case 8: {
                OfflineManager$getOfflineRegion$1.c((OfflineManager) target, (OfflineManager.GetOfflineRegionCallback) first, (String) second);
                return;
            }
            case 9: {
                OfflineManager$listOfflineRegions$1.a((OfflineManager) target, (OfflineManager.ListOfflineRegionsCallback) first, (OfflineRegion[]) second);
                return;
            }
            case 10: {
                OfflineManager$listOfflineRegions$1.b((OfflineManager) target, (OfflineManager.ListOfflineRegionsCallback) first, (String) second);
                return;
            }
            case 11: {
                OfflineManager$mergeOfflineDatabaseFiles$1.b((OfflineManager) target, (OfflineManager.MergeOfflineRegionsCallback) first, (String) second);
                return;
            }
            case 12: {
                OfflineManager$mergeOfflineDatabaseFiles$1.a((OfflineManager) target, (OfflineManager.MergeOfflineRegionsCallback) first, (OfflineRegion[]) second);
                return;
            }
            case 13: {
                OfflineRegion$delete$1.b((OfflineRegion) target, (OfflineRegion.OfflineRegionDeleteCallback) first, (String) second);
                return;
            }
            case 14: {
                OfflineRegion$getStatus$1.a((OfflineRegion) target, (OfflineRegion.OfflineRegionStatusCallback) first, (String) second);
                return;
            }
            case 15: {
                OfflineRegion$getStatus$1.b((OfflineRegion) target, (OfflineRegion.OfflineRegionStatusCallback) first, (OfflineRegionStatus) second);
                return;
            }
            case 16: {
                OfflineRegion$invalidate$1.a((OfflineRegion) target, (OfflineRegion.OfflineRegionInvalidateCallback) first, (String) second);
                return;
            }
            case 17: {
                // Unlike the other offline cases, first holds the metadata bytes and second holds
                // the callback.
                OfflineRegion$updateMetadata$1.a((OfflineRegion) target, (byte[]) first, (OfflineRegion.OfflineRegionUpdateMetadataCallback) second);
                return;
            }
            case 18: {
                Activity a = (Activity) target;
                String title = (String) first;
                String text = (String) second;
                J1.k_2.e(a, "$a");
                J1.k_2.e(title, "$title");
                J1.k_2.e(text, "$text");
                // The builder gets a ContextThemeWrapper over the activity with a fixed theme
                // resource id, so the dialog is styled by that theme and not by the activity's
                // own.
                Q0.b_2 alertBuilder = new Q0.b_2(new ContextThemeWrapper(a, 2131952177));
                g.d_2 alertParams = (g.d_2) alertBuilder.b;
                alertParams.d = title;
                alertParams.f = text;
                alertBuilder.g("Entendido", null);
                alertBuilder.d();
                return;
            }
            case 19: {
                AtomicBoolean listShown = (AtomicBoolean) target;
                Activity a = (Activity) first;
                Runnable done = (Runnable) second;
                J1.k_2.e(listShown, "$listShown");
                J1.k_2.e(a, "$a");
                J1.k_2.e(done, "$done");
                // Only a run that flips the shared flag from false to true goes on; if the flag is
                // already true, this task does nothing, so the timeout message and done.run()
                // happen at most once for each flag.
                if (listShown.compareAndSet(false, true)) {
                    BikeConnection bikeConnection = BikeConnection.INSTANCE;
                    BikeConnection.markStopped();
                    String lastError = AdbKeyManager.lastError;
                    // The detail line is either BikeConnection.lastError or
                    // AdbKeyManager.lastError, chosen by R1.i.H0 applied to the latter; it is
                    // followed by R1.i.W0(1800, …) of the key manager's log.
                    String detail = R1.i.H0(lastError) ? BikeConnection.lastError : lastError;
                    String takeLast = R1.i.W0(1800, AdbKeyManager.log.toString());
                    // The long text starts with a fixed timeout step line, then detail and then
                    // takeLast, each on its own line; false and 48 are passed on as they stand.
                    WirelessAdbHelper.showMessage(a, "Está tardando demasiado", "No se pudo preparar la pantalla del tablero a tiempo. Toca «Enviar detalle por WhatsApp» para que lo revisemos.", "Paso: tiempo agotado (60 s).\n" + detail + "\n" + takeLast, false, 48);
                    done.run();
                }
                return;
            }
            case 20: {
                Activity a = (Activity) target;
                J1.q_2 open = (J1.q_2) first;
                Runnable done = (Runnable) second;
                J1.k_2.e(a, "$a");
                J1.k_2.e(open, "$open");
                J1.k_2.e(done, "$done");
                // open.a must hold a list whose entries have a Number in a and a package name
                // String in b; each entry is filtered and turned into a picker row below.
                Iterable candidates = (List) open.a;
                PackageManager packageManager = a.getPackageManager();
                Intent intent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME");
                // Every activity that answers the MAIN intent with the HOME category is resolved,
                // and the package names of these activities form homeSet.
                Iterable queryIntentActivities = packageManager.queryIntentActivities(intent, 0);
                J1.k_2.d(queryIntentActivities, "queryIntentActivities(...)");
                ArrayList homePackages = new ArrayList(w1.i.H(queryIntentActivities));
                Iterator homeIterator = queryIntentActivities.iterator();
                while (homeIterator.hasNext()) {
                    homePackages.add(((ResolveInfo) homeIterator.next()).activityInfo.packageName);
                }
                Set homeSet = w1.g_2.c0(homePackages);
                // Launchers, this app and system packages are not offered
                String[] ownPackages = {a.getPackageName(), "com.android.systemui", "com.android.settings"};
                LinkedHashSet ownSet = new LinkedHashSet(w1.s_2.d0(3));
                for (int index = 0; index < 3; index++) {
                    ownSet.add(ownPackages[index]);
                }
                Set excluded = w1.t_2.D(homeSet, ownSet);
                ArrayList launchable = new ArrayList();
                Iterator candidateIterator = candidates.iterator();
                while (candidateIterator.hasNext()) {
                    Object entry = candidateIterator.next();
                    String entryPackage = (String) ((v1.c_2) entry).b;
                    // A candidate is kept only if its package is absent from excluded and a launch
                    // intent exists for it; a package with no launcher activity makes
                    // getLaunchIntentForPackage return null and is dropped.
                    if (!excluded.contains(entryPackage) && packageManager.getLaunchIntentForPackage(entryPackage) != null) {
                        launchable.add(entry);
                    }
                }
                ArrayList rows = new ArrayList(w1.i.H(launchable));
                Iterator launchableIterator = launchable.iterator();
                while (launchableIterator.hasNext()) {
                    v1.c_2 pair = (v1.c_2) launchableIterator.next();
                    int intValue = ((Number) pair.a).intValue();
                    String packageName = (String) pair.b;
                    Object result;
                    try {
                        // A package that cannot be found throws NameNotFoundException here; the
                        // catch keeps one bad package from aborting the whole picker.
                        result = packageManager.getApplicationInfo(packageName, 0);
                    } catch (Throwable t) {
                        result = d1.b_2.n(t);
                    }
                    if (result instanceof v1.d_2) {
                        result = null;
                    }
                    ApplicationInfo applicationInfo = (ApplicationInfo) result;
                    // The label falls back to the package name when the info is null or its label
                    // yields no text; the icon is null only when the info is null.
                    String label = packageName;
                    if (applicationInfo != null) {
                        CharSequence loadLabel = applicationInfo.loadLabel(packageManager);
                        if (loadLabel != null) {
                            String labelText = loadLabel.toString();
                            if (labelText != null) {
                                label = labelText;
                            }
                        }
                    }
                    rows.add(new AppEntry(label, applicationInfo != null ? applicationInfo.loadIcon(packageManager) : null, D.c_2.c(intValue, "MOVE "), packageName));
                }
                // A final 'Otra app…' entry, with an empty package and no icon or third value, is
                // combined with the rows to form the adapter's list.
                ArrayList entries = w1.g_2.S(rows, new AppEntry("Otra app…", null, null, ""));
                // picked starts at 0 and is shared by the item listener and the dismiss listener,
                // which both also receive the same callback and so act on one common value.
                J1.n_2 picked = new J1.n_2(0);
                Q0.b_2 alertBuilder = new Q0.b_2(a);
                g.d_2 alertParams = (g.d_2) alertBuilder.b;
                alertParams.d = "¿Qué quieres ver en el tablero?";
                g.a_2 adapter = new g.a_2(a, entries);
                // done must really be a CallbackRunnable; any other Runnable throws
                // ClassCastException here, before the dialog is built.
                CallbackRunnable callback = (CallbackRunnable) done;
                alertBuilder.e(adapter, new AppPickerListener(picked, entries, a, callback, 0));
                alertParams.o = new PickerDismissListener(picked, callback, 0);
                alertBuilder.d();
                return;
            }
            case 21: {
                MirrorRenderer mirrorRenderer = (MirrorRenderer) target;
                J1.k_2.e(mirrorRenderer, "this$0");
                int cropRows = mirrorRenderer.cropRows;
                int height = mirrorRenderer.height;
                int width = mirrorRenderer.width;
                int[][] out = (int[][]) first;
                J1.k_2.e(out, "$out");
                CountDownLatch done = (CountDownLatch) second;
                J1.k_2.e(done, "$done");
                try {
                    // Nothing is read when the renderer has no surface: out[0] keeps its earlier
                    // value, but the latch is still released in finally.
                    if (!J1.k_2.a(mirrorRenderer.eglSurface, EGL14.EGL_NO_SURFACE)) {
                        // The renderer's context is made current on this thread first, because GL
                        // drawing and reads act on the current context.
                        EGL14.eglMakeCurrent(mirrorRenderer.eglDisplay, mirrorRenderer.eglSurface, mirrorRenderer.eglSurface, mirrorRenderer.eglContext);
                        mirrorRenderer.drawFrame(width, height);
                        // Four bytes per pixel in one direct buffer: for example, a 100x50 frame
                        // needs 20000 bytes, and the whole frame is read at once.
                        ByteBuffer order = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
                        GLES20.glReadPixels(0, 0, mirrorRenderer.width, mirrorRenderer.height, 6408, 5121, order);
                        // The position goes back to 0 so that the row-by-row reads below start at
                        // the first pixel.
                        order.rewind();
                        // RGBA rows come bottom-up; store them top-down as opaque ARGB
                        int[] pixels = new int[(height - cropRows) * width];
                        byte[] row = new byte[width * 4];
                        // Each pass consumes one row, and the first cropRows rows read are
                        // dropped; with height 4 and cropRows 1, y=0 is skipped and y=1, 2 and 3
                        // land on output rows 2, 1 and 0.
                        for (int y = 0; y < height; y++) {
                            order.get(row);
                            if (y >= cropRows) {
                                int dstY = (height - 1) - y;
                                int dstX = 0;
                                for (int x = 0; x < width; x++) {
                                    int offset = x * 4;
                                    // The fourth byte of each pixel is ignored; bytes 0x10, 0x20
                                    // and 0x30 become 0xFF102030.
                                    pixels[(dstY * width) + dstX] = (-16777216) | ((row[offset] & 255) << 16) | ((row[offset + 1] & 255) << 8) | (row[offset + 2] & 255);
                                    dstX++;
                                }
                            }
                        }
                        // out[0] is set only after every kept row has been converted, so a failure
                        // partway through leaves it untouched.
                        out[0] = pixels;
                    }
                } catch (Exception e) {
                    w1.e_2 logger = CrashReporter.logger;
                    StringBuilder sb = new StringBuilder(" — ");
                    sb.append(e);
                    String suffix = sb.toString();
                    if (suffix == null) {
                        suffix = "";
                    }
                    // A failure is logged both through CrashReporter and through Log.w, with the
                    // same tag and message.
                    CrashReporter.logLine('W', "MirrorRenderer", "snapshot".concat(suffix));
                    Log.w("MirrorRenderer", "snapshot", e);
                } finally {
                    // Counted down on every path, whether the read succeeds, there is no surface
                    // or an exception occurs, so a thread awaiting done is never left blocked.
                    done.countDown();
                }
                return;
            }
            default: {
                Bitmap bmp = (Bitmap) target;
                Context ctx = (Context) first;
                Display display = (Display) second;
                // Kind 0 and any value outside 1 to 21 land here and hand the bitmap, context and
                // display to ProjectorServer.capture.
                ProjectorServer.capture(bmp, ctx, display);
                return;
            }
        }
    }
}
