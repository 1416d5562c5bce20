/*
 * Animator update listener that, on each frame, passes the stored start value, 0 and the animated
 * fraction to D0.a_2.c. It writes the result as the start margin of the held layout params through
 * the behavior's a field.
 */
package app.sidesheet;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class MarginAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final SideSheetBehavior behavior;
    public final ViewGroup.MarginLayoutParams params;
    public final int startValue;
    public final View view;

    public MarginAnimationListener(SideSheetBehavior sideSheetBehavior, ViewGroup.MarginLayoutParams marginLayoutParams, int startValue, View view) {
        this.behavior = sideSheetBehavior;
        this.params = marginLayoutParams;
        this.startValue = startValue;
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        MapUtilsLibraryRoles mapUtils = this.behavior.a;
        float animatedFraction = valueAnimator.getAnimatedFraction();
        int margin = D0.a_2.c(this.startValue, 0, animatedFraction);
        mapUtils.setMarginStart(this.params, margin);
        // Changing the params object alone does not lay the view out again, so each frame requests
        // layout to show the new margin.
        this.view.requestLayout();
    }
}
