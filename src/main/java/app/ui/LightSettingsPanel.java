/*
 * Builds the whole light-control UI into the given LinearLayout in the constructor and connects
 * each control to LightController. Each action first passes requestBluetoothPermissions, then
 * reloads the saved LightState with loadState before sending a change, so state saved since the
 * panel was built is not overwritten. The bold status line is rebuilt by updateStatus from the
 * saved state. That happens after local actions and whenever LightController reports through the
 * static statusListener set here, which replaces any earlier listener.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvanor.dashride.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

import java.util.Iterator;

import app.bike.Effect;
import app.bike.LightController;
import app.bike.LightState;

/** Panel de las luces LED Bluetooth: encender/apagar, color, brillo,
 *  efectos y restauración automática al encender la moto. */
public final class LightSettingsPanel {

    public final Activity activity;
    public final TextView hintText;
    public final TextView statusText;
    public final ColorWheelView colorPicker;
    /**
     * Pixels per dp, used to scale every padding, margin, height and corner radius below.
     */
    public final float density;
    /**
     * Starts at the saved effect speed and then follows the speed slider.
     */
    public int effectSpeed;

    public LightSettingsPanel(final Activity a, LinearLayout box) {
        J1.k_2.e(a, "a");
        J1.k_2.e(box, "box");
        this.activity = a;
        this.density = a.getResources().getDisplayMetrics().density;
        this.hintText = new TextView(a);
        this.statusText = new TextView(a);
        this.colorPicker = new ColorWheelView(a);
        this.effectSpeed = LightController.loadState(a).speed;


            hintText.setTextSize(13f); hintText.setTextColor(Color.GRAY);
            // Shows the status as it is at build time; later values arrive through the listener
            // set below.
            hintText.setText(LightController.status);
            box.addView(hintText);

            statusText.setTextSize(15f);
            statusText.setTypeface(statusText.getTypeface(), Typeface.BOLD);
            statusText.setTextColor(a.getColor(R.color.slideshow_selected));
            box.addView(statusText);
            updateStatus();
            // Replaces the hint and refreshes the status line on each report; it returns null
            // because the listener type expects a value.
            LightController.statusListener = s -> { hintText.setText(s); updateStatus(); return null; };

            LightState st = LightController.loadState(a);

            // Encender / Apagar
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, (int) (10 * density), 0, 0);
            // Each button reloads the state on click instead of reusing st and changes only the on
            // flag; the first button is filled, the second outlined.
            addPresetButton(this, row, "Encender", false, () -> {
                if (!requestBluetoothPermissions()) return null;
                LightState s = LightController.loadState(a);
                LightController.power(LightController.withOn(s, true));
                updateStatus();
                return null;
            });
            addPresetButton(this, row, "Apagar", true, () -> {
                if (!requestBluetoothPermissions()) return null;
                LightState s = LightController.loadState(a);
                LightController.power(LightController.withOn(s, false));
                updateStatus();
                return null;
            });
            box.addView(row);

            // Color fijo
            box.addView(createLabel("Color"));
            colorPicker.setColor(st.rgb);
            colorPicker.setOnPick(rgb -> {
                if (!requestBluetoothPermissions()) return null;
                int i = rgb;
                LightState s = LightController.loadState(a);
                // Puts the picked colour into the state through withRgb, sends it, and then
                // refreshes the status line.
                LightController.setRgb(LightController.withRgb(s, i), false);
                updateStatus();
                return null;
            });
            box.addView(colorPicker);

            // Colores rápidos
            LinearLayout swRow = new LinearLayout(a);
            swRow.setOrientation(LinearLayout.HORIZONTAL);
            swRow.setGravity(Gravity.CENTER_VERTICAL);
            // Nine swatches written as 0xRRGGBB with no alpha byte.
            int[] sw = {0xFF0000, 0xFF6A00, 0xFFD000, 0x00FF00, 0x00E5FF, 0x0040FF, 0x8A00FF, 0xFF00C8, 0xFFFFFF};
            for (int c : sw) {
                View d = new View(a);
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                // ORing in a full alpha byte makes the swatch opaque: 0x00FF00 becomes 0xFF00FF00.
                // Without it the oval would be transparent.
                bg.setColor(0xFF000000 | c);
                bg.setStroke((int) (1 * density), Color.LTGRAY);
                d.setBackground(bg);
                int fc = c;
                d.setOnClickListener(v -> {
                    if (!requestBluetoothPermissions()) return;
                    // Sends the raw 0xRRGGBB value, without the alpha byte added for display.
                    LightController.setRgb(LightController.loadState(a), fc);
                });
                // Zero width with weight 1 gives the nine swatches equal shares of the row; each
                // is 32 dp tall, which is 64 px at density 2.
                LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, (int) (32 * density), 1f);
                l.setMarginEnd((int) (6 * density));
                swRow.addView(d, l);
            }
            box.addView(swRow);

            // Brillo
            box.addView(createLabel("Brillo"));
            Slider slider = new Slider(a, null);
            slider.setValueFrom(5f); slider.setValueTo(100f); slider.setStepSize(5f);
            // Material sliders reject a value off the step grid or outside the range, so the saved
            // brightness is floored to a multiple of 5 and clamped to 5..100: 47 becomes 45, 3
            // becomes 0 and then 5, 130 becomes 100.
            slider.setValue(Math.max(5, Math.min(100, (st.brightness / 5) * 5)));
            slider.addOnChangeListener((s, v2, fromUser) -> {
                // Skips changes made from code, such as the setValue above, so only user drags
                // send a command.
                if (!fromUser) return;
                if (!requestBluetoothPermissions()) return;
                // The float value is truncated to an int; the lower bound of 5 matches the
                // slider's own minimum.
                LightController.setBrightness((int) Math.max(5, v2));
                updateStatus();
            });
            box.addView(slider);

            // Efectos
            box.addView(createLabel("Efectos"));
            MaterialButton pick = new MaterialButton(a, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
            pick.setText("Elegir efecto (arcoíris, parpadeo…)");
            pick.setCornerRadius((int) (22 * density));
            pick.setOnClickListener(v -> EffectBottomSheet.show(a));
            box.addView(pick);
            box.addView(createLabel("Velocidad del efecto"));
            Slider speed = new Slider(a, null);
            speed.setValueFrom(0f); speed.setValueTo(100f); speed.setStepSize(5f);
            // Same snapping as brightness but with a floor of 0, so a saved speed of 42 shows as
            // 40.
            speed.setValue(Math.max(0, Math.min(100, (effectSpeed / 5) * 5)));
            speed.addOnChangeListener((s, v2, fromUser) -> {
                if (!fromUser) return;
                effectSpeed = (int) v2;
                LightController.setSpeed(effectSpeed);
            });
            box.addView(speed);

            // Restaurar las luces al encender la moto
            MaterialSwitch auto = new MaterialSwitch(a, null);
            auto.setText("Al encender la moto, dejar las luces como las dejé");
            auto.setChecked(st.auto);
            auto.setOnCheckedChangeListener((v2, checked) -> {
                // Without permission the switch goes back to off, so it does not show a setting
                // that was never sent to setAuto.
                if (!requestBluetoothPermissions()) { auto.setChecked(false); return; }
                LightController.setAuto(a, checked);
            });
            box.addView(auto);

            TextView note = new TextView(a);
            note.setTextSize(12f); note.setTextColor(Color.GRAY);
            note.setText("Para luces Bluetooth tipo «CHUAND YA LAMP». Cierra esa app: las luces aceptan un solo celular a la vez.");
            box.addView(note);
    }

    /** Añade a la fila un botón (contorneado si [outlined]) que ejecuta [action] al pulsarlo. */
    public static final MaterialButton addPresetButton(LightSettingsPanel panel, LinearLayout layout, String text,
            boolean outlined, I1.a_2 action) {
        MaterialButton button;
        // Outlined buttons use the outlined Material style attribute; both kinds get a 22 dp
        // corner radius.
        if (outlined) {
            button = new MaterialButton(panel.activity, null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle);
        } else {
            button = new MaterialButton(panel.activity, null);
        }
        button.setText(text);
        button.setCornerRadius((int) (22 * panel.density));
        button.setOnClickListener(new ActionClickListener(panel, 0, action));
        // A 48 dp height with weight 1 and an 8 dp end margin, so the buttons in one row split its
        // width evenly.
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, (int) (48 * panel.density), 1f);
        params.setMarginEnd((int) (8 * panel.density));
        layout.addView(button, params);
        return button;
    }

    /**
     * Section heading in bold 13 sp, with 14 dp above and 4 dp below, in the same colour as the
     * status line.
     */
    public final TextView createLabel(String text) {
        TextView label = new TextView(activity);
        label.setText(text);
        label.setTextSize(13f);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);
        label.setPadding(0, (int) (14 * density), 0, (int) (4 * density));
        label.setTextColor(activity.getColor(R.color.slideshow_selected));
        return label;
    }

    /**
     * Returns true only when permission is already held. Otherwise, on API 31 and above, it
     * requests scan and connect with request code 41, which comes back in the activity's
     * permission result callback. It then returns false, so the action that called it is dropped
     * and must be repeated after the grant; below API 31 it just returns false.
     */
    public final boolean requestBluetoothPermissions() {
        if (LightController.hasBluetoothPermission(activity)) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.requestPermissions(
                new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 41);
        }
        return false;
    }

    /**
     * Turns the saved state into one line. Off gives "Ahora: Apagadas". On uses the first effect
     * whose code equals st.effect, or "Color fijo" when none matches or its name is null: no match
     * at brightness 60 gives "Ahora: Color fijo · brillo 60 %".
     */
    public final void updateStatus() {
        LightState st = LightController.loadState(activity);
        String estado;
        if (st.on) {
            Effect ef = null;
            Iterator iterator = LightController.effects.iterator();
            while (iterator.hasNext()) {
                Effect candidate = (Effect) iterator.next();
                if (candidate.code == st.effect) {
                    ef = candidate;
                    break;
                }
            }
            String label;
            if (ef == null || (label = ef.name) == null) {
                label = "Color fijo";
            }
            estado = label + " · brillo " + st.brightness + " %";
        } else {
            estado = "Apagadas";
        }
        statusText.setText("Ahora: " + estado);
    }
}
