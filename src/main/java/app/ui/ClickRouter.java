package app.ui;

import android.view.View;

/**
 * Click listener that R8 shared between screens, chosen by kind. Kind 1 is the back button that
 * ViewBuilder.createScreen puts before a screen's title: it closes that screen.
 */
public final class ClickRouter implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1:
                ((ViewBuilder) target).activity.finish();
                return;
            default:
                return;
        }
    }
}
