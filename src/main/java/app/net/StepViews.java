package app.net;

import android.content.Context;
import android.net.ConnectivityManager;

/**
 * Joins the bike's Wi-Fi: holds the context, the connectivity service the network request goes to,
 * and the callback of the request in progress (null when none), so it can be unregistered before a
 * new one is made.
 */
public final class StepViews {
    public final Context context;
    public final ConnectivityManager connectivity;
    public Object callback;

    public StepViews(Context context) {
        this.context = context.getApplicationContext();
        this.connectivity = this.context.getSystemService(ConnectivityManager.class);
    }
}
