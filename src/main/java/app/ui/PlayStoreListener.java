package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

/**
 * «Instalar desde Play Store» when Waze or Google Maps is missing (the case R8 had merged into
 * app.ui.DialogActionListener as type 1): opens the app's store page, in the web page when the
 * store app is missing.
 */
public final class PlayStoreListener implements DialogInterface.OnClickListener {
    public final Object host;
    public final Object data;

    public PlayStoreListener(AndroidAutoActivity host, String data) {
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface d, int b) {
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
    }
}
