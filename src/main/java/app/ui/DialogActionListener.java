/*
 * Carries out the positive action of several dialogs through one OnClickListener. The constructor
 * fixes an integer type and two untyped values, and onClick casts host and data to whatever that
 * type expects before acting. The actions start an update download, empty the saved apps set,
 * store or clear a host override, or hand off to WirelessAdbHelper.start.
 */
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
 * and the ride rename (5) stand in app.ui.TripDialogListener; the share of a support detail by
 * WhatsApp (the default, type 8) stands in ShareDetailListener.
 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    /**
     * host and data have no fixed type because each case casts them, so passing the wrong pair for
     * a type throws ClassCastException when the button is clicked.
     */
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
        // A type with no case below falls through, and the click does nothing.
        switch (this.type) {
            case 0: {
                ActivationActivity activity = (ActivationActivity) host;
                UpdateInfo info = (UpdateInfo) data;
                AppUpdater.startDownload(activity, info);
                break;
            }
            // The Play Store page of a missing navigation app (1) stands in app.ui.PlayStoreListener.
            case 2: {
                g.k_2 activity = (g.k_2) host;
                // Writes an empty set rather than removing the key, and calls a() on data only
                // after the edit has been queued with apply().
                SharedPreferences sp = activity.getSharedPreferences("dashride", 0);
                sp.edit().putStringSet("apps", Collections.<String>emptySet()).apply();
                I1.a_2 onDone = (I1.a_2) data;
                onDone.a();
                break;
            }
            case 4: {
                MainActivity activity = (MainActivity) host;
                UpdateInfo info = (UpdateInfo) data;
                AppUpdater.startDownload(activity, info);
                // hasLoadedOnce is reset only for a mandatory update and only after the download
                // has started; an optional update leaves it untouched.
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
                // An empty entry, or one equal to the fixed value compared here, removes
                // host_override so that nothing is stored for it. Any other text is saved as the
                // result of R1.i.X0.
                if ((ip.length() == 0) || ip.equals("192.168.4.1:8200")) {
                    e.remove("host_override");
                } else {
                    e.putString("host_override", ip);
                }
                e.apply();
                // These run after apply(), and apply() updates the in-memory preferences at once,
                // so both already see the new value.
                screen.updateSummary();
                ((I1.a_2) screen.environment).a();
                break;
            }
            case 7: {
                Activity a = (Activity) host;
                Runnable done = (Runnable) data;
                // data must really be a DoneRunnable; a plain Runnable passes the first cast but
                // throws at this one.
                WirelessAdbHelper.start(a, (DoneRunnable) done);
                break;
            }
        }
        return;
    }
}
