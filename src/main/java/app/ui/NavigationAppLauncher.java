/*
 * Opens a navigation app on the phone and, with an Android Auto session active, asks the dashboard
 * to open the same app. The constructor's argument order sets the kind. Kind 0 runs on the
 * caller's thread: it launches the app or offers Play Store, and may start a thread running kind
 * 1. Kind 1 drives the session through AppGridFinder, logs the outcome and clears the activity's
 * pending flag. Kind 0 sets that flag before starting kind 1, so only one dashboard request runs
 * at a time.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import app.bike.AndroidAutoSession;
import app.bike.AudioRouteFormatter;
import app.bike.BikeConnection;
import app.bike.MirrorRenderer;
import app.bike.NavigationApp;
import app.download.CrashReporter;
import app.download.LicenseRemote;
import app.launcher.AppGridFinder;

import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Abre Waze o Google Maps en el celular y, con la sesión de Android Auto
 * activa, pide abrir la misma app en el tablero.
 */
public final class NavigationAppLauncher extends Lambda implements Function0 {
    public final int kind;
    public final AndroidAutoActivity activity;
    public final String appName;
    /**
     * Which app to open; kind 0 maps it to a package, and kind 1 passes it to launchApp.
     */
    public final NavigationApp app;

    /**
     * This argument order builds kind 0, the phone-side launch.
     */
    public NavigationAppLauncher(AndroidAutoActivity androidAutoActivity, String appName, NavigationApp navigationApp) {
        super(0);
        this.kind = 0;
        this.activity = androidAutoActivity;
        this.appName = appName;
        this.app = navigationApp;
    }

    /**
     * The reversed argument order builds kind 1, the dashboard request.
     */
    public NavigationAppLauncher(NavigationApp navigationApp, String appName, AndroidAutoActivity androidAutoActivity) {
        super(0);
        this.kind = 1;
        this.app = navigationApp;
        this.appName = appName;
        this.activity = androidAutoActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                AndroidAutoActivity androidAutoActivity = this.activity;
                NavigationApp navigationApp = this.app;
                String packageName;
                // Any value other than WAZE falls back to the Google Maps package.
                if (navigationApp == NavigationApp.WAZE) {
                    packageName = "com.waze";
                } else {
                    packageName = "com.google.android.apps.maps";
                }
                // A null launch intent is treated as "not installed", which opens the Play Store
                // dialog instead.
                Intent launchIntentForPackage = androidAutoActivity.getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntentForPackage == null) {
                    // La app no está instalada: se ofrece ir a Play Store.
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(androidAutoActivity);
                    builder.setTitle("No tienes " + appName + " instalado");
                    builder.setMessage("Instálalo gratis desde Play Store y vuelve aquí. Después, al tocar «" + appName + "», se abre en tu celular y la ruta aparece en el tablero.");
                    builder.setPositiveButton("Instalar desde Play Store", new PlayStoreListener(androidAutoActivity, packageName));
                    builder.setNegativeButton("Ahora no", null);
                    builder.show();
                } else {
                    LicenseRemote.logInfo("AndroidAuto", "abre " + appName + " en el celular");
                    TextView textViewStatus = androidAutoActivity.status;
                    if (textViewStatus == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("status");
                        throw null;
                    }
                    // With a session active, the text tells the user the route will appear by
                    // itself. Without one, it tells them to open Android Auto on the dashboard
                    // first.
                    textViewStatus.setText(BikeConnection.androidAuto != null ? "Elige tu destino en " + appName + " y toca «Ir»: la ruta aparece sola en el tablero." : "Se abrió " + appName + ". Para verlo en el tablero, primero toca «Abrir Android Auto en el tablero».");
                    try {
                        // The flag is added to the launch intent before starting it. A launch
                        // failure is caught and dropped, but the dashboard request below can still
                        // start.
                        androidAutoActivity.startActivity(launchIntentForPackage.addFlags(268435456));
                    } catch (Throwable th) {
                        ResultKt.createFailure(th);
                    }
                    // Una sola petición al tablero a la vez; el otro caso la libera.
                    if (BikeConnection.androidAuto != null && !androidAutoActivity.pending) {
                        androidAutoActivity.pending = true;
                        ThreadsKt.thread(true, false, null, null, -1, new NavigationAppLauncher(navigationApp, appName, androidAutoActivity));
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                NavigationApp navigationApp4 = this.app;
                // The same autoStatus formatter is passed to every launchApp call.
                AudioRouteFormatter audioRouteFormatter = AudioRouteFormatter.autoStatus;
                Intrinsics.checkNotNullParameter(navigationApp4, "app");
                AndroidAutoSession androidAutoSession = BikeConnection.androidAuto;
                MirrorRenderer mirrorRenderer;
                boolean opened;
                // Both a session and a mirror renderer are required; if either is missing, opened
                // is false and nothing is tried.
                if (androidAutoSession != null && (mirrorRenderer = BikeConnection.mirrorRenderer) != null) {
                    // The AppGridFinder is kept in BikeConnection.holder. It is built from
                    // appContext the first time and reused on later calls.
                    AppGridFinder appDrawerFinder = (AppGridFinder) BikeConnection.holder;
                    if (appDrawerFinder == null) {
                        Context context = BikeConnection.appContext;
                        if (context == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("app");
                            throw null;
                        }
                        appDrawerFinder = new AppGridFinder(context);
                        BikeConnection.holder = appDrawerFinder;
                    }
                    Object result;
                    try {
                        // The capture area is the renderer width by its height minus sideStrip.
                        // Example: 1280 by 720 with a sideStrip of 80 gives 1280 by 640.
                        result = appDrawerFinder.launchApp(androidAutoSession, new DashFrameCapture(mirrorRenderer), mirrorRenderer.width, mirrorRenderer.height - mirrorRenderer.sideStrip, navigationApp4, audioRouteFormatter);
                    } catch (Throwable th) {
                        result = ResultKt.createFailure(th);
                    }
                    // Failures go both to the remote log and to logcat.
                    Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (error != null) {
                        String msg = "abrir " + navigationApp4;
                        String detail = " — " + error;
                        CrashReporter.logLine('W', "Bike", msg.concat(detail == null ? "" : detail));
                        Log.w("Bike", msg, error);
                    }
                    // A failure counts as false; on success the result is cast to Boolean.
                    opened = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
                } else {
                    opened = false;
                }
                LicenseRemote.logInfo("AndroidAuto", this.appName + " en el tablero por toque: " + opened);
                // Clearing the flag lets the next tap in kind 0 start a new dashboard request.
                this.activity.pending = false;
                return Unit.INSTANCE;
            }
        }
    }
}
