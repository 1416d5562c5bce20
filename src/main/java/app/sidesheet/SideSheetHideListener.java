/*
 * Implements t_2 so that b passes the stored state to the behavior's v method and returns true for
 * any view.
 */
package app.sidesheet;

import O.t_2;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetHideListener implements t_2 {
    public final SideSheetBehavior behavior;
    public final int state;

    public SideSheetHideListener(SideSheetBehavior behavior, int state) {
        this.behavior = behavior;
        this.state = state;
    }

    @Override
    public final boolean b(View view) {
        this.behavior.v(this.state);
        return true;
    }
}
