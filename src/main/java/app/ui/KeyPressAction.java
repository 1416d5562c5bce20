package app.ui;

import app.bike.AndroidAutoSession;
import app.bike.BikeConnection;
import app.bike.BikeTask;
import app.common.AppUtils;

/**
 * Key and media actions for the bike. Action 0 goes through a background thread, and the others
 * act on the Android Auto session.
 */
public final class KeyPressAction extends J1.l_2 implements I1.a_2 {
    /**
     * Shared instance for action 0.
     */
    public static final KeyPressAction SEND_BACK = new KeyPressAction(0, 0);
    public final int action;

    public KeyPressAction(int arity, int action) {
        super(arity);
        this.action = action;
    }

    @Override
    public final Object a() {
        switch (this.action) {
            case 0:
                AppUtils.startThread(false, null, BikeTask.SEND_BACK, 31);
                return v1.i.a;
            case 1:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAutoSession;
                    // Every session action is skipped silently when no Android Auto session
                    // exists.
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(4);
                    }
                    return v1.i.a;
                }
            case 2:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAutoSession;
                    if (androidAutoSession != null) {
                        // The second argument follows the session width, so a width of 800 gives
                        // 759.
                        androidAutoSession.sendVolume(764, androidAutoSession.width - 41);
                    }
                    return v1.i.a;
                }
            case 3:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAutoSession;
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(88);
                    }
                    return v1.i.a;
                }
            case 4:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAutoSession;
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(85);
                    }
                    return v1.i.a;
                }
            default:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAutoSession;
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(87);
                    }
                    return v1.i.a;
                }
        }
    }
}
