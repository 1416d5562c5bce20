/*
 * ChangeListener adapter holding a no-argument callback that runs only when the new value is true.
 * A change to false does nothing. The branches differ only in the parameter name used by the null
 * check: kinds 0 and 1 are identical, and every other kind takes the default.
 */
package app.ui;

import app.listener.ChangeListener;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Runs the callback when the value turns on; the kind only selects the checked parameter name.
public final class SaveSwitchListener implements ChangeListener {

    public final int reifiedKind;
    public final Function0 callback;

    public SaveSwitchListener(Lambda callback, int reifiedKind) {
        this.reifiedKind = reifiedKind;
        this.callback = (Function0) callback;
    }

    @Override
    public final void onChanged(boolean checked) {
        switch (reifiedKind) {
            case 0: {
                Function0 save = callback;
                Intrinsics.checkNotNullParameter(save, "$save");
                // Only a change to true triggers the save; turning the value off calls nothing.
                if (checked) {
                    save.invoke();
                }
                return;
            }
            case 1: {
                Function0 save = callback;
                Intrinsics.checkNotNullParameter(save, "$save");
                if (checked) {
                    save.invoke();
                }
                return;
            }
            default: {
                Function0 onChange = callback;
                Intrinsics.checkNotNullParameter(onChange, "$onChange");
                if (checked) {
                    onChange.invoke();
                }
                return;
            }
        }
    }

}
