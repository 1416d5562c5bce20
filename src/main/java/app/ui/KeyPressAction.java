/*
 * Runs one dashboard key action chosen by the action index. Action 0, shared through SEND_BACK,
 * starts a new thread for BikeTask.SEND_BACK. Actions 1 to 4 and any other value forward a request
 * to the Android Auto session held in BikeConnection, and do nothing when no session exists. Every
 * branch returns Unit.
 */
package app.ui;

import app.bike.AndroidAutoSession;
import app.bike.BikeConnection;
import app.bike.BikeTask;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class KeyPressAction extends Lambda implements Function0 {
    public static final KeyPressAction SEND_BACK = new KeyPressAction(0, 0);
    public final int action;

    /**
     * arity goes straight to Lambda; SEND_BACK passes zero, which matches invoke taking no
     * arguments.
     */
    public KeyPressAction(int arity, int action) {
        super(arity);
        this.action = action;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                // The thread starts at once and is not a daemon; invoke returns without waiting
                // for it.
                ThreadsKt.thread(true, false, null, null, -1, BikeTask.SEND_BACK);
                return Unit.INSTANCE;
            case 1:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAuto;
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(4);
                    }
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAuto;
                    if (androidAutoSession != null) {
                        // The second argument is derived from the session's width, so it shifts
                        // with whatever width the session reports.
                        androidAutoSession.sendVolume(764, androidAutoSession.width - 41);
                    }
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAuto;
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(88);
                    }
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAuto;
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(85);
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    AndroidAutoSession androidAutoSession = BikeConnection.androidAuto;
                    if (androidAutoSession != null) {
                        androidAutoSession.requestFocus(87);
                    }
                    return Unit.INSTANCE;
                }
        }
    }
}
