package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.jvm.internal.Intrinsics;

/**
 * Posted once the Android Auto screen's preview box is laid out (the case R8 had merged into
 * app.ui.DispatchRunnable as kind 0): gives the box the dash's 800:352 shape.
 */
public final class PreviewAspectTask implements Runnable {
    public final Object target;

    public PreviewAspectTask(FrameLayout box) {
        this.target = box;
    }

    @Override
    public final void run() {
        View box = (FrameLayout) this.target;
        Intrinsics.checkNotNullParameter(box, "$box");
        // Altura en proporción 800x352 respecto al ancho
        ViewGroup.LayoutParams layoutParams = box.getLayoutParams();
        // Keeps the box at an 800:352 aspect ratio. A width of 1080 gives 475 (1080 × 0.44
        // = 475.2, truncated).
        layoutParams.height = (int) (box.getWidth() * 352.0f / 800.0f);
        box.setLayoutParams(layoutParams);
        box.requestLayout();
    }
}
