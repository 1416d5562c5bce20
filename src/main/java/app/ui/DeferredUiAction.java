/*
 * Runnable for a deferred UI step chosen by kind: kind 1 shows the soft keyboard for a View, and
 * every other kind passes the target and flag to CameraInstance.a. The one-argument constructor
 * always builds kind 1 with the flag false, so that path goes straight to InputMethodManager. The
 * three-argument constructor sets all three fields as given.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.bike.BikeConnection;
import app.bike.BikeState;

import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.journeyapps.barcodescanner.camera.CameraInstance;

import N.F0_2;
import N.P_2;

public final class DeferredUiAction implements Runnable {
    public final int kind;
    /**
     * A View for kind 1 and a CameraInstance for any other kind; run casts it without checking, so
     * a mismatched type throws ClassCastException.
     */
    public final Object target;
    /**
     * For kind 1 it asks to try a window-level F0_2 path first; for other kinds it is passed
     * through to CameraInstance.a.
     */
    public final boolean flag;

    public DeferredUiAction(View view) {
        this.kind = 1;
        this.target = view;
        this.flag = false;
    }

    public DeferredUiAction(Object obj, boolean z, int i) {
        this.kind = i;
        this.target = obj;
        this.flag = z;
    }

    @Override
    public final void run() {
        F0_2 f0_2 = null;
        boolean z = this.flag;
        Object obj = this.target;
        switch (this.kind) {
            // The Android Auto start result (0) stands in app.ui.AndroidAutoStartResult.
            case 1: {
                View view = (View) obj;
                if (z) {
                    // From API 30 the object comes from P_2.c(view). Below that, the context
                    // wrappers are unwrapped until an Activity is found, and its window is used.
                    if (Build.VERSION.SDK_INT < 30) {
                        // Busca la Activity que envuelve el contexto de la vista.
                        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
                            if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    f0_2 = new F0_2(window, view);
                                }
                                // The loop stops at the first Activity, even when its window is
                                // null, and then no F0_2 object is built.
                                break;
                            }
                        }
                    } else {
                        f0_2 = P_2.c(view);
                    }
                    // When an F0_2 object exists, its call replaces showSoftInput and run returns
                    // early.
                    if (f0_2 != null) {
                        f0_2.a.f0();
                        return;
                    }
                }
                // Reached when the flag is false or no F0_2 object could be built.
                D.b_2.b(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                return;
            }
            default:
                CameraInstance.a((CameraInstance) obj, z);
                return;
        }
    }
}
