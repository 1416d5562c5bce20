/*
 * Click listener that holds a no-argument callback fixed at construction. In every branch, onClick
 * ignores the view, null-checks the callback, invokes it and discards its result. reifiedKind is
 * used nowhere else, so instances differ only in which parameter name a null failure reports.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

// Runs the callback on click; the kind only selects the checked parameter name.
public final class ClickDispatchListener implements View.OnClickListener {

    public final int reifiedKind;
    public final Function0 callback;

    public ClickDispatchListener(Function0 callback, int reifiedKind) {
        this.reifiedKind = reifiedKind;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        Function0 callback = this.callback;
        switch (reifiedKind) {
            case 0: {
                Intrinsics.checkNotNullParameter(callback, "$scanQr");
                callback.invoke();
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            }
            case 3: {
                Intrinsics.checkNotNullParameter(callback, "$onChange");
                callback.invoke();
                return;
            }
            // Any kind outside 0–3, negative values included, lands here and behaves exactly like
            // kinds 1 and 2.
            default: {
                Intrinsics.checkNotNullParameter(callback, "$onClick");
                callback.invoke();
                return;
            }
        }
    }

}
