package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.widget.EditText;

import com.fenvanor.dashride.ui.ActivationActivity;
import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.fenvanor.dashride.ui.MainActivity;

import java.util.Collections;

import app.compat.SettingsScreen;
import app.connector.WirelessAdbHelper;
import app.download.AppUpdater;
import app.download.UpdateInfo;

/**
 * Acciones de los botones de diálogo; {@code type} elige cuál se ejecuta. The fuel fill delete (3)
 * and the ride rename (5) stand in app.ui.TripDialogListener.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int type;
    public final Object host;
    public final Object data;

    public DialogActionListener(Object host, int type, Object data) {
        this.type = type;
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface d, int b) {
        switch (this.type) {
            case 0: {
                ActivationActivity activity = (ActivationActivity) host;
                UpdateInfo info = (UpdateInfo) data;
                AppUpdater.startDownload(activity, info);
                break;
            }
            case 1: {
                AndroidAutoActivity activity = (AndroidAutoActivity) host;
                String pkg = (String) data;
                Context ctx = activity;
                boolean opened;
                try {
                    // Errors from either launch attempt are swallowed, so a missing store app or
                    // browser does nothing.
                    ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=".concat(pkg))));
                    opened = true;
                } catch (Throwable e) {
                    opened = false;
                }
                // Si market:// falla, abre la ficha web de la tienda.
                if (!opened) {
                    try {
                        ctx.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=".concat(pkg))));
                    } catch (Throwable e) {
                    }
                }
                break;
            }
            case 2: {
                g.k_2 activity = (g.k_2) host;
                SharedPreferences sp = activity.getSharedPreferences("dashride", 0);
                // The "apps" set is stored empty rather than removed, and then the caller's
                // callback runs.
                sp.edit().putStringSet("apps", Collections.<String>emptySet()).apply();
                I1.a_2 onDone = (I1.a_2) data;
                onDone.a();
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) host;
                UpdateInfo info = (UpdateInfo) data;
                AppUpdater.startDownload(activity, info);
                // For a mandatory update, hasLoadedOnce is cleared after the download starts.
                if (info.mandatory) {
                    activity.hasLoadedOnce = false;
                }
                break;
            }
            case 6: {
                EditText input = (EditText) host;
                SettingsScreen screen = (SettingsScreen) data;
                String ip = R1.i.X0(input.getText().toString()).toString();
                MainActivity ac = (MainActivity) screen.owner;
                SharedPreferences.Editor e =
                        ac.getSharedPreferences("dashride", 0).edit();
                // An empty entry or the default address removes the override instead of storing
                // the default.
                if ((ip.length() == 0) || ip.equals("192.168.4.1:8200")) {
                    e.remove("host_override");
                } else {
                    e.putString("host_override", ip);
                }
                e.apply();
                screen.updateSummary();
                ((I1.a_2) screen.environment).a();
                break;
            }
            case 7: {
                Activity a = (Activity) host;
                Runnable done = (Runnable) data;
                WirelessAdbHelper.start(a, (DoneRunnable) done);
                break;
            }
            default: {
                // In this branch the order is reversed: host is the detail text and data is the
                // Activity.
                String detail = (String) host;
                Activity a = (Activity) data;
                String ver;
                try {
                    ver = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
                } catch (Throwable e) {
                    // If the version cannot be read, the message carries an empty version.
                    ver = "";
                }
                String msg = "Hola, «Pantalla apagada» no funcionó.\n"
                        + Build.MANUFACTURER + " " + Build.MODEL
                        + ", Android " + Build.VERSION.RELEASE
                        + "\nDashRide " + ver + "\n\n" + detail;
                try {
                    Intent wa = new Intent("android.intent.action.VIEW",
                            Uri.parse("https://wa.me/000000000000?text=" + Uri.encode(R1.i.V0(3000,
                                    msg))));
                    a.startActivity(wa);
                } catch (Throwable e) { /* sin cliente */ }
                break;
            }
        }
        return;
    }
}
