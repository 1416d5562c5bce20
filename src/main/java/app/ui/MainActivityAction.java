/*
 * Runnable bound to MainActivity that runs one of four deferred tasks chosen by kind. Kind 0 shows
 * a battery-optimization prompt once, kind 1 hides the page scroll views when one nav item is
 * selected, kind 2 posts kind 1 onto the container, and any other kind refreshes the navigation
 * visibility. Kind 2 makes kind 1 run later on the UI thread instead of right away. Each kind that
 * reads activity.binding throws if it has not been set yet.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.PowerManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fenvanor.dashride.ui.MainActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Iterator;

import app.ui2.ConnectBinding;
import app.ui2.DashboardBinding;
import app.ui2.FormBinding;
import app.ui2.SettingsBinding;

/** Tareas diferidas de MainActivity; {@code kind} elige cuál se ejecuta. */
public final class MainActivityAction implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityAction(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                J1.k_2.e(activity, "this$0");
                // A closing screen is skipped, so no dialog is built for a window that is going
                // away.
                if (!activity.isFinishing()) {
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("dashride_ui", 0);
                    // Se pregunta una sola vez por la optimización de batería.
                    if (!sharedPreferences.getBoolean("battery_asked", false) && !((PowerManager) activity.getSystemService(PowerManager.class)).isIgnoringBatteryOptimizations(activity.getPackageName())) {
                        // The flag is saved before the dialog appears, so the prompt never
                        // returns, whether the user allows it or declines.
                        sharedPreferences.edit().putBoolean("battery_asked", true).apply();
                        Q0.b_2 builder = new Q0.b_2(activity);
                        g.d_2 params = (g.d_2) builder.b;
                        params.d = "Navegación con el celular en el bolsillo";
                        params.f = "Para que el GPS no se apague cuando el celular está guardado o con la pantalla apagada, permite que DashRide funcione sin restricciones de batería. Solo gasta batería mientras la usas.";
                        // Only "Permitir" has a handler, ChoiceListener kind 2; "Ahora no" is
                        // given no listener.
                        builder.g("Permitir", new ChoiceListener(2, activity));
                        builder.f("Ahora no", null);
                        builder.d();
                    }
                }
                break;
            case 1:
                J1.k_2.e(activity, "this$0");
                FormBinding formBinding = activity.binding;
                if (formBinding == null) {
                    J1.k_2.h("b");
                    throw null;
                }
                // For any other selected item the scroll views are left as they are.
                if (((BottomNavigationView) formBinding.navBar).getSelectedItemId() == 2131296817) {
                    FormBinding formBinding2 = activity.binding;
                    if (formBinding2 == null) {
                        J1.k_2.h("b");
                        throw null;
                    }
                    // All three page scroll roots, from dashboard, settings and connect, are
                    // hidden together.
                    Iterator it = w1.h.E(new ScrollView[]{((DashboardBinding) formBinding2.dashboardPage).scrollRoot, ((SettingsBinding) formBinding2.settingsPage).scrollRoot, ((ConnectBinding) formBinding2.connectPage).scrollRoot}).iterator();
                    while (it.hasNext()) {
                        ((ScrollView) it.next()).setVisibility(8);
                    }
                }
                break;
            case 2:
                J1.k_2.e(activity, "this$0");
                FormBinding formBinding3 = activity.binding;
                if (formBinding3 == null) {
                    J1.k_2.h("b");
                    throw null;
                }
                ((LinearLayout) formBinding3.container).post(new MainActivityAction(activity, 1));
                break;
            default:
                J1.k_2.e(activity, "this$0");
                // The default branch covers every kind above 2, and any negative kind as well.
                activity.updateNavVisibility();
                break;
        }
    }
}
