/*
 * Long-press listener that hands BikeTask.SEND_BACK to DashRideUtils.startThread and returns true,
 * which marks the long press as consumed so no click follows it.
 */
package app.ui;

import android.view.View;

import app.bike.BikeConnection;
import app.bike.BikeTask;
import app.dashride.util.DashRideUtils;

public final class DashLongClickListener implements View.OnLongClickListener {

    @Override
    public final boolean onLongClick(View view) {
        BikeConnection bikeConnection = BikeConnection.INSTANCE;
        DashRideUtils.startThread(false, null, BikeTask.SEND_BACK, 31);
        return true;
    }

}
