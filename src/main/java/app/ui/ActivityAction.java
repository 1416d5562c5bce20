package app.ui;

import com.fenvanor.dashride.ui.MaintActivity;
import com.fenvanor.dashride.ui.RidesActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * The screens' ViewBuilder, made on first use: the cases of app.ui.BackgroundTask that build it for
 * MaintActivity (2) and RidesActivity (3), moved out of that merged class.
 */
public final class ActivityAction extends Lambda implements Function0 {
    public final int android;
    public final Object cloudSyncLauncher;

    public ActivityAction(int i, Object obj) {
        super(0);
        this.android = i;
        this.cloudSyncLauncher = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.android) {
            case 2:
                return new ViewBuilder((MaintActivity) this.cloudSyncLauncher);
            case 3:
            default:
                return new ViewBuilder((RidesActivity) this.cloudSyncLauncher);
        }
    }
}
