/*
 * Fades and slides the main screen's action panel as the page scrolls. While the vertical offset
 * is below the threshold, the panel is fully shown in place and clickable. From the threshold on,
 * it fades out, moves up by the threshold distance and stops taking clicks.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;

import app.ui2.FormBinding;
import com.fenvanor.dashride.ui.MainActivity;

public final class ScrollVisibilityListener implements View.OnScrollChangeListener {
    public final float threshold;
    public final MainActivity activity;

    public ScrollVisibilityListener(float threshold, MainActivity activity) {
        this.threshold = threshold;
        this.activity = activity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity mainActivity = activity;
        J1.k_2.e(mainActivity, "this$0");
        float limit = threshold;
        // The comparison is strict: with a threshold of 120, an offset of 119 shows the panel and
        // 120 hides it.
        boolean visible = scrollY < limit;
        FormBinding formBinding = mainActivity.binding;
        if (formBinding == null) {
            J1.k_2.h("b");
            throw null;
        }
        ((LinearLayout) formBinding.actionPanel).animate()
                .alpha(visible ? 1.0f : 0.0f)
                .translationY(visible ? 0.0f : -limit)
                .setDuration(200L)
                .start();
        // Clickability changes at once while the fade takes 200 ms, so a panel that is still
        // fading out already ignores taps.
        FormBinding formBinding2 = mainActivity.binding;
        if (formBinding2 == null) {
            J1.k_2.h("b");
            throw null;
        }
        ((LinearLayout) formBinding2.actionPanel).setClickable(visible);
    }
}
