/*
 * Click handler that stores the chosen motorbike color and restyles the dashboard. onClick gives
 * haptic feedback on the held view and writes the option id under "moto_color" in the
 * "dashride_ui" preferences. It then calls applyTheme on the binder. The preference is written
 * before applyTheme runs, and SharedPreferences.apply updates the in-memory values at once, so a
 * later read of "moto_color" already sees the new id.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.theme.MotoColorOption;

/**
 * Guarda el color de moto elegido y vuelve a aplicar el tema.
 */
public final class MotoColorClickListener implements View.OnClickListener {
    public final MotoColorOption colorOption;
    public final DashboardBinder owner;
    /**
     * The view that receives the haptic feedback; it is fixed at construction, not the view passed
     * to onClick.
     */
    public final View view;

    public MotoColorClickListener(View view, DashboardBinder dashboardBinder, MotoColorOption motoColorOption) {
        this.view = view;
        this.owner = dashboardBinder;
        this.colorOption = motoColorOption;
    }

    @Override
    public final void onClick(View view) {
        View target = this.view;
        J1.k_2.e(target, "$this_apply");
        DashboardBinder binder = this.owner;
        J1.k_2.e(binder, "this$0");
        MotoColorOption option = this.colorOption;
        J1.k_2.e(option, "$o");
        target.performHapticFeedback(1);
        Context ctx = binder.activity;
        J1.k_2.e(ctx, "ctx");
        String id = option.id;
        J1.k_2.e(id, "id");
        ctx.getSharedPreferences("dashride_ui", 0).edit().putString("moto_color", id).apply();
        // Runs after the write, so the theme is rebuilt with the new color stored.
        binder.applyTheme();
    }
}
