package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import kotlin.text.StringsKt;

/**
 * The default case (type 8) of DialogActionListener, moved here: the "Enviar detalle por WhatsApp"
 * button of the support-detail dialog opens WhatsApp with the detail as the message.
 */
public final class ShareDetailListener implements DialogInterface.OnClickListener {
    public final Object host;
    public final Object data;

    public ShareDetailListener(Object host, Object data) {
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface d, int b) {
                // host is the detail text and data is the Activity.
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
                            Uri.parse("https://wa.me/000000000000?text=" + Uri.encode(StringsKt.take(msg,
                                    3000))));
                    a.startActivity(wa);
                } catch (Throwable e) { /* sin cliente */ }
    }
}
