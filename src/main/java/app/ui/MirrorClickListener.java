/*
 * Click handler for the main screen's connect and mirror buttons. It decides what a tap means from
 * MainScreenController.linked and the BikeState in BikeConnection.stateRef. The stored callback is
 * the screen-supplied action for the case the listener does not handle itself: the QR scan for
 * kind 0, the mirror request for any other kind.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.util.concurrent.AtomicState;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Kind 0 scans the QR or toggles the connection, any other kind starts or stops mirroring.
public final class MirrorClickListener implements View.OnClickListener {

    public final int reifiedKind;
    public final MainScreenController screen;
    public final Function0 callback;

    /**
     * The Lambda passed in must also implement Function0, or the cast throws ClassCastException at
     * construction rather than on click.
     */
    public MirrorClickListener(MainScreenController screen, Lambda callback, int reifiedKind) {
        this.reifiedKind = reifiedKind;
        this.screen = screen;
        this.callback = (Function0) callback;
    }

    @Override
    public final void onClick(View view) {
        switch (reifiedKind) {
            case 0: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Function0 task = callback;
                Intrinsics.checkNotNullParameter(task, "$scanQr");
                // An unlinked screen has no bike to connect to, so the tap runs the QR scan
                // instead.
                if (!this$0.linked) {
                    task.invoke();
                } else {
                    BikeConnection bikeConnection = BikeConnection.INSTANCE;
                    AtomicState stateRef = BikeConnection.stateRef;
                    // The same button toggles: with BikeState.wanted true it calls disconnectAll,
                    // otherwise startSession.
                    if (((BikeState) stateRef.get()).wanted) {
                        BikeConnection.disconnectAll();
                    } else {
                        bikeConnection.startSession();
                    }
                }
                return;
            }
            default: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Function0 task = callback;
                Intrinsics.checkNotNullParameter(task, "$requestMirror");
                BikeConnection bikeConnection = BikeConnection.INSTANCE;
                AtomicState stateRef = BikeConnection.stateRef;
                // Order matters: a running mirror is stopped first, even if the state also says
                // disconnected. Only a connected, non-mirroring state runs the request callback;
                // disconnected and not mirroring shows a short toast.
                if (((BikeState) stateRef.get()).mirroring) {
                    bikeConnection.stopSession();
                } else if (!((BikeState) stateRef.get()).connected) {
                    Toast.makeText(this$0.activity, "Primero conecta con la moto", 0).show();
                } else {
                    task.invoke();
                }
                return;
            }
        }
    }

}
