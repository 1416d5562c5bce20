/*
 * One pre-draw listener class serving three targets chosen by type. Type 0 recomputes a
 * CoordinatorLayout's child state. Type 1 unregisters itself from MainActivity's container on its
 * first call. Any other type notifies a ButtonImpl when its view's rotation changes. Every branch
 * returns true, so no frame is cancelled.
 */
package app.compat;

import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.ui2.FormBinding;

import com.fenvanor.dashride.ui.MainActivity;

import fab.ButtonImpl;

import runtime.Intrinsics;

public final class PreDrawListener implements ViewTreeObserver.OnPreDrawListener{
    public final Object target;
    public final int type;

    public PreDrawListener(final int type, final Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final boolean onPreDraw() {
        switch (type) {
            case 0: {
                ((CoordinatorLayout) target).onChildViewsChanged(0);
                return true;
            }
            // It must be removed from the same container observer that the tab handler added it
            // to; otherwise it stays registered.
            case 1: {
                FormBinding binding = ((MainActivity) target).binding;
                if (binding == null) {
                    Intrinsics.throwUninitialized("b");
                    throw null;
                }
                ((LinearLayout) binding.container).getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
            default: {
                final ButtonImpl impl = (ButtonImpl) target;
                final float rotation = impl.view.getRotation();
                // Compares against the last rotation seen, so onRotationChanged runs only when the
                // value differs, not on every frame.
                if (impl.rotation != rotation) {
                    impl.rotation = rotation;
                    impl.onRotationChanged();
                }
                return true;
            }
        }
    }
}
