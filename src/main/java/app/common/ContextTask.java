package app.common;

import android.content.Context;

import app.bike.DashOverlay;

/**
 * A data-overlay step run on DashOverlay's main-thread handler: kind 3 redraws the overlay (the
 * once-a-second refresh), kind 4 starts the overlay loop once an app shows on the dash.
 */
public final class ContextTask implements Runnable {
    public final Context context;
    public final int kind;

    public ContextTask(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4:
                if (!DashOverlay.active) {
                    DashOverlay.active = true;
                    DashOverlay.lastLayer = "";
                    DashOverlay.refresh(this.context);
                }
                return;
            default:
                DashOverlay.refresh(this.context);
                return;
        }
    }
}
