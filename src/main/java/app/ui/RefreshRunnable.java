/*
 * Runnable bound to one MainScreenController. Both kinds pass the latest snapshot from the shared
 * BikeConnection.stateRef to updateState. Kind 0 first enables the mirror button, so the redraw
 * runs after the button is usable again.
 */
package app.ui;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.util.concurrent.AtomicState;
import kotlin.jvm.internal.Intrinsics;

// Refreshes the main screen from the current bike state; kind 0 also re-enables the mirror button.
public final class RefreshRunnable implements Runnable {

    public final int reifiedKind;
    public final MainScreenController screen;

    public RefreshRunnable(MainScreenController screen, int reifiedKind) {
        this.reifiedKind = reifiedKind;
        this.screen = screen;
    }

    @Override
    public final void run() {
        switch (reifiedKind) {
            case 0: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                // MenuClickListener kind 1 disables this button before passing a kind-0 instance
                // to startScreenOffSetup; enabling here is the matching step.
                this$0.mainBinding.mirrorButton.setEnabled(true);
                AtomicState stateRef = BikeConnection.stateRef;
                // State is read when run executes, not at construction, so the screen shows
                // whatever BikeConnection holds at that moment.
                this$0.updateState((BikeState) stateRef.get());
                return;
            }
            default: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                AtomicState stateRef = BikeConnection.stateRef;
                this$0.updateState((BikeState) stateRef.get());
                return;
            }
        }
    }

}
