package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenvanor.dashride.ui.RideDetailActivity;
import com.fenvanor.dashride.ui.RidesActivity;

import app.trip.Ride;
import kotlin.jvm.internal.Intrinsics;

/**
 * A ride card of RidesActivity: a tap opens that ride's detail. This is the case (3) of the merged
 * click listener app.ui.ClickDispatcher that RidesActivity builds, moved out of it.
 */
public final class RideClickListener implements View.OnClickListener {
    public final Object arg;
    public final Object host;
    public final int kind;

    public RideClickListener(Object obj, int i, Object obj2) {
        this.kind = i;
        this.host = obj;
        this.arg = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 3:
                int i3 = RidesActivity.STABILITY;
                Context context = (RidesActivity) this.host;
                Intrinsics.checkNotNullParameter(context, "this$0");
                Ride ride = (Ride) this.arg;
                Intrinsics.checkNotNullParameter(ride, "$r");
                // Only the ride id is passed, as the "id" extra.
                context.startActivity(new Intent(context, RideDetailActivity.class).putExtra("id", ride.id));
                return;
            default:
                return;
        }
    }
}
