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
import app.dashride.util.DashRideUtils;
import app.download.LicenseRemote;
import app.download.RemoteLog;
import app.launcher.AppDrawerFinder;
import app.text.StringUtils;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

/**
 * Abre Waze o Google Maps en el celular y, con la sesión de Android Auto
 * activa, pide abrir la misma app en el tablero.
 */
public final class NavigationAppLauncher extends J1.l_2 implements I1.a_2 {
    public final int kind;
    public final AndroidAutoActivity activity;
    public final String appName;
    public final NavigationApp app;

    /**
     * Argument order picks the kind. Activity first gives kind 0, the tap on the phone. App first
     * gives kind 1, the dashboard request.
     */
    public NavigationAppLauncher(AndroidAutoActivity androidAutoActivity, String str, NavigationApp navigationApp) {
        super(0);
        this.kind = 0;
        this.activity = androidAutoActivity;
        this.appName = str;
        this.app = navigationApp;
    }

    public NavigationAppLauncher(NavigationApp navigationApp, String str, AndroidAutoActivity androidAutoActivity) {
        super(0);
        this.kind = 1;
        this.app = navigationApp;
        this.appName = str;
        this.activity = androidAutoActivity;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0: {
                AndroidAutoActivity androidAutoActivity = this.activity;
                String str = this.appName;
                NavigationApp navigationApp = this.app;
                String str2;
                // Any value other than WAZE, including null, falls back to Google Maps.
                if (navigationApp == NavigationApp.WAZE) {
                    str2 = "com.waze";
                } else {
                    str2 = "com.google.android.apps.maps";
                }
                Intent launchIntentForPackage = androidAutoActivity.getPackageManager().getLaunchIntentForPackage(str2);
                if (launchIntentForPackage == null) {
                    // La app no está instalada: se ofrece ir a Play Store.
                    Q0.b_2 builder = new Q0.b_2(androidAutoActivity);
                    ((g.d_2) builder.b).d = D.c_2.m("No tienes ", str, " instalado");
                    ((g.d_2) builder.b).f = D.c_2.m("Instálalo gratis desde Play Store y vuelve aquí. Después, al tocar «", str, "», se abre en tu celular y la ruta aparece en el tablero.");
                    builder.g("Instalar desde Play Store", new DialogActionListener(androidAutoActivity, 1, str2));
                    builder.f("Ahora no", null);
                    builder.d();
                } else {
                    LicenseRemote.logInfo("AndroidAuto", "abre " + str + " en el celular");
                    TextView textViewStatus = androidAutoActivity.status;
                    if (textViewStatus == null) {
                        J1.k_2.h("status");
                        throw null;
                    }
                    // The hint depends on whether a session exists right now. Without one, the
                    // route will not reach the dashboard until Android Auto is opened there.
                    textViewStatus.setText(BikeConnection.androidAutoSession != null ? D.c_2.m("Elige tu destino en ", str, " y toca «Ir»: la ruta aparece sola en el tablero.") : D.c_2.m("Se abrió ", str, ". Para verlo en el tablero, primero toca «Abrir Android Auto en el tablero»."));
                    try {
                        // Launch failures are dropped because the status text has already been
                        // set.
                        androidAutoActivity.startActivity(launchIntentForPackage.addFlags(268435456));
                    } catch (Throwable th) {
                        d1.b_2.n(th);
                    }
                    // Una sola petición al tablero a la vez; el otro caso la libera.
                    if (BikeConnection.androidAutoSession != null && !androidAutoActivity.pending) {
                        androidAutoActivity.pending = true;
                        // Kind 1 runs on a background thread and clears pending at its end,
                        // whether or not the app opened.
                        DashRideUtils.startThread(false, null, new NavigationAppLauncher(navigationApp, str, androidAutoActivity), 31);
                    }
                }
                return v1.i.a;
            }
            default: {
                NavigationApp navigationApp4 = this.app;
                AudioRouteFormatter audioRouteFormatter = AudioRouteFormatter.instance;
                J1.k_2.e(navigationApp4, "app");
                AndroidAutoSession androidAutoSession = BikeConnection.androidAutoSession;
                MirrorRenderer mirrorRenderer;
                boolean opened;
                // Both a session and a projection are needed. Without either, the request counts
                // as not opened, but pending is still cleared.
                if (androidAutoSession != null && (mirrorRenderer = BikeConnection.projection) != null) {
                    AppDrawerFinder appDrawerFinder = BikeConnection.sideChannel;
                    if (appDrawerFinder == null) {
                        Context context = BikeConnection.appContext;
                        if (context == null) {
                            J1.k_2.h("app");
                            throw null;
                        }
                        // The side channel is created on first use and kept on BikeConnection for
                        // later requests.
                        appDrawerFinder = new AppDrawerFinder(context);
                        BikeConnection.sideChannel = appDrawerFinder;
                    }
                    Object result;
                    try {
                        // The height passed excludes the side strip. For example, a height of 800
                        // with a strip of 100 passes 700.
                        result = appDrawerFinder.openOnDash(androidAutoSession, new LambdaExpressionToFkt(9, mirrorRenderer), mirrorRenderer.width, mirrorRenderer.height - mirrorRenderer.sideStrip, navigationApp4, audioRouteFormatter);
                    } catch (Throwable th) {
                        result = d1.b_2.n(th);
                    }
                    // Failures go both to the remote log and to logcat. The detail suffix is left
                    // off when describeError returns null.
                    Throwable error = v1.e_2.a(result);
                    if (error != null) {
                        String msg = "abrir " + navigationApp4;
                        String detail = StringUtils.describeError(" — ", error);
                        RemoteLog.log('W', "Bike", msg.concat(detail == null ? "" : detail));
                        Log.w("Bike", msg, error);
                    }
                    // A failed call counts as not opened.
                    opened = (Boolean) (result instanceof v1.d_2 ? Boolean.FALSE : result);
                } else {
                    opened = false;
                }
                LicenseRemote.logInfo("AndroidAuto", this.appName + " en el tablero por toque: " + opened);
                this.activity.pending = false;
                return v1.i.a;
            }
        }
    }
}
