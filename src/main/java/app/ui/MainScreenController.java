/*
 * Drives the main connection and settings screen. The constructor wires each button to its
 * listener and restores the saved mirror mode and zoom into MirrorConfig and their button groups.
 * It then launches MainScreenCoroutine and ends by reading the saved bike. updateState redraws the
 * screen from each BikeState it is given. refreshLinkLabel reloads the saved bike, sets
 * hasSavedBike and clears lastRendered, so the next updateState repaints the connection card.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvanor.dashride.ui.MainActivity;
import com.google.android.material.button.MaterialButton;

import java.util.Iterator;
import java.util.List;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.common.AppUtils;
import app.connector.AdbKeyManager;
import app.mirror.MirrorConfig;
import app.pairing.BikeDevice;
import app.ui2.ConnectBinding;
import app.ui2.SettingsBinding;
import app.util.ButtonEffects;
import app.util.FileStore;

public final class MainScreenController {
    /**
     * Set only by refreshLinkLabel; decides whether the card asks for a QR scan or offers to
     * connect.
     */
    public boolean hasSavedBike;
    /**
     * Snapshot of the values the connection card was last drawn from; null forces the next
     * updateState to redraw it.
     */
    public List lastRendered;
    /**
     * True once the connect task has been started for the current connection; reset when a state
     * arrives disconnected.
     */
    public boolean connectedHandled;
    public final MainActivity activity;
    public final SettingsBinding binding;
    public final ConnectBinding connectBinding;

    public MainScreenController(MainActivity activity, SettingsBinding binding, ConnectBinding connectBinding, ActionHandler scanQrAction, ActionHandler castAction) {
        J1.k_2.e(activity, "activity");
        J1.k_2.e(binding, "b");
        J1.k_2.e(connectBinding, "g");
        this.activity = activity;
        this.binding = binding;
        this.connectBinding = connectBinding;
        connectBinding.btnConnect.setOnClickListener(new MainActionClickListener(this, scanQrAction, 0));
        connectBinding.unlinkButton.setOnClickListener(new ActionClickListener(scanQrAction, 0));
        binding.settingsButton.setOnClickListener(new MainScreenClickListener(this, 0));
        binding.castButton.setOnClickListener(new MainActionClickListener(this, castAction, 1));
        binding.screenOffButton.setVisibility(0);
        binding.screenOffButton.setOnClickListener(new MainScreenClickListener(this, 1));
        binding.screenOffButton.setOnLongClickListener(new ScreenOffLongClickListener());
        LinearLayout lightsBox = connectBinding.lightsBox;
        J1.k_2.d(lightsBox, "lightsBox");
        // The light settings panel only needs the activity and lightsBox; no reference to it is
        // kept.
        new LightSettingsPanel(activity, lightsBox);
        binding.remoteControlButton.setOnClickListener(new MainScreenClickListener(this, 2));
        androidx.lifecycle.r_2 scope = androidx.lifecycle.U_2.f(activity);
        Object closestZoom = null;
        S1.y_2.i(scope, null, new MainScreenCoroutine(this, null), 3);
        binding.remoteControlButton.setOnLongClickListener(new RemoteControlLongClickListener(this));
        binding.previewSwitch.setOnClickListener(new MainScreenClickListener(this, 3));
        List modes = w1.h.E(new v1.c_2(binding.mirrorModeButton0, 0), new v1.c_2(binding.mirrorModeButton1, 1), new v1.c_2(binding.mirrorModeButton2, 2));
        List zooms = w1.h.E(new v1.c_2(binding.zoom100Button, 1.0F), new v1.c_2(binding.zoom125Button, 1.25F), new v1.c_2(binding.zoom150Button, 1.5F), new v1.c_2(binding.zoom175Button, 1.75F));
        SharedPreferences sharedPreferences = activity.getSharedPreferences("dashride", 0);
        // Mode defaults to 0 and zoom to 1.0 when nothing is saved, and both go into MirrorConfig
        // before any button is checked.
        int mode = sharedPreferences.getInt("mirror_mode", 0);
        float zoom = sharedPreferences.getFloat("mirror_zoom", 1.0F);
        MirrorConfig.mode = mode;
        MirrorConfig.zoom = zoom;
        Iterator modeIterator = modes.iterator();
        Object selectedMode;
        do {
            if (!modeIterator.hasNext()) {
                selectedMode = null;
                break;
            }
            selectedMode = modeIterator.next();
        } while (((Number) ((v1.c_2) selectedMode).b).intValue() != mode);
        v1.c_2 modePair = (v1.c_2) selectedMode;
        binding.mirrorModeGroup.b(((MaterialButton) (modePair == null ? (v1.c_2) modes.get(0) : modePair).a).getId(), true);
        // Pick the zoom button whose value is closest to the saved zoom
        Iterator zoomIterator = zooms.iterator();
        if (zoomIterator.hasNext()) {
            closestZoom = zoomIterator.next();
            if (zoomIterator.hasNext()) {
                float bestDiff = Math.abs(((Number) ((v1.c_2) closestZoom).b).floatValue() - zoom);
                do {
                    Object next = zoomIterator.next();
                    float diff = Math.abs(((Number) ((v1.c_2) next).b).floatValue() - zoom);
                    // Strictly greater keeps the earlier button on a tie. A saved zoom of 1.4
                    // gives differences 0.4, 0.15, 0.1 and 0.35, so the 1.5 button wins. A saved
                    // 1.375 sits 0.125 from both 1.25 and 1.5, so 1.25 is kept.
                    if (Float.compare(bestDiff, diff) > 0) {
                        closestZoom = next;
                        bestDiff = diff;
                    }
                } while (zoomIterator.hasNext());
            }
        }
        v1.c_2 zoomPair = (v1.c_2) closestZoom;
        binding.mirrorZoomGroup.b(((MaterialButton) (zoomPair == null ? (v1.c_2) zooms.get(0) : zoomPair).a).getId(), true);
        // One MirrorModeTask serves both groups; the listeners built from it differ only by index
        // and are attached after the restored buttons are checked.
        MirrorModeTask mirrorModeTask = new MirrorModeTask(modes, zooms, this, 0);
        SaveSwitchListener saveSwitchListener = new SaveSwitchListener(mirrorModeTask, 0);
        binding.mirrorModeGroup.c.add(saveSwitchListener);
        SaveSwitchListener saveSwitchListener2 = new SaveSwitchListener(mirrorModeTask, 1);
        binding.mirrorZoomGroup.c.add(saveSwitchListener2);
        binding.helpButton.setOnClickListener(new MainScreenClickListener(this, 4));
        // Runs last, so hasSavedBike and the link label are right before the first state is drawn.
        refreshLinkLabel();
    }

    public final void updateState(BikeState s) {
        J1.k_2.e(s, "s");
        // Only these five values affect the card, so it is redrawn just when one of them changes
        // or after refreshLinkLabel cleared the snapshot.
        List rendered = w1.h.E(s.connected, s.linking, hasSavedBike, s.statusText, connectBinding.root.isShown());
        if (!rendered.equals(lastRendered)) {
            lastRendered = rendered;
            // Without a saved bike the status line always tells the rider to scan the dashboard's
            // QR code, whatever the state says.
            connectBinding.statusText.setText(hasSavedBike ? s.statusText : "Escanea el QR que muestra el tablero al encender la moto");
            connectBinding.statusCard.setBackgroundTintList(C.i.b(activity, s.connected ? 2131034897 : s.linking ? 2131034910 : 2131034876));
            // A connected saved bike gets a flat button in resource colors. Every other case gets
            // the accent color, white text and icon, and a 14 dp elevation converted to pixels
            // through the display density.
            if (hasSavedBike && s.connected) {
                connectBinding.btnConnect.setBackgroundTintList(C.i.b(activity, 2131034900));
                connectBinding.btnConnect.setElevation(0.0F);
                connectBinding.btnConnect.setTextColor(D.b_2.a(activity, 2131034907));
            } else {
                MaterialButton materialButton = connectBinding.btnConnect;
                J1.k_2.d(materialButton, "btnConnect");
                int accent = FileStore.accentColor(activity);
                materialButton.setBackgroundTintList(ColorStateList.valueOf(accent));
                materialButton.setTextColor(-1);
                materialButton.setIconTint(ColorStateList.valueOf(-1));
                materialButton.setElevation(14 * materialButton.getResources().getDisplayMetrics().density);
                // Colored shadows need API level 28, so older devices keep the default shadow.
                if (Build.VERSION.SDK_INT >= 28) {
                    materialButton.setOutlineSpotShadowColor(accent);
                    materialButton.setOutlineAmbientShadowColor(accent);
                }
            }
            MaterialButton materialButton = connectBinding.btnConnect;
            J1.k_2.d(materialButton, "btnConnect");
            ButtonEffects.setPulsing(materialButton, s.linking && !s.connected);
            // Label order: no saved bike asks for a scan, linking offers to disconnect, and
            // anything else offers to connect.
            connectBinding.btnConnect.setText(!hasSavedBike ? "Escanear QR de la moto" : s.linking ? "Desconectar" : "Conectar");
        }
        // The switch is only touched when it differs, so an unchanged state doesn't set it again.
        if (binding.previewSwitch.isChecked() != s.previewEnabled) {
            binding.previewSwitch.setChecked(s.previewEnabled);
        }
        // The preview panel shows only while connected and when either preview is on or a frame
        // exists; otherwise it is GONE.
        binding.previewPanel.setVisibility(s.connected && (s.previewEnabled || s.previewFrame != null) ? 0 : 8);
        Bitmap bitmap = s.previewBitmap;
        // A null bitmap leaves the last image in place instead of clearing it.
        if (bitmap != null) {
            binding.previewImage.setImageBitmap(bitmap);
        }
        String previewInfo = s.previewInfo;
        binding.previewText.setText(previewInfo == null ? "" : previewInfo);
        binding.mirrorIndicator.setVisibility(s.casting ? 0 : 8);
        binding.castButton.setText(s.casting ? "Detener transmisi\u00f3n" : "Transmitir pantalla");
        binding.remoteControlButton.setVisibility(BikeConnection.isMirroring() ? 0 : 8);
        binding.remoteControlButton.setText(((Boolean) BikeConnection.remoteControlActive.c()).booleanValue() ? "Devolver la app al tablero" : "Control remoto del tablero");
        boolean connected = s.connected;
        if (!connected) {
            connectedHandled = false;
        }
        String hint = null;
        // Fires MainScreenTask once per connection. The flag stays true across later connected
        // states and is cleared only by a disconnected one, so a reconnect starts the task again.
        if (connected && !connectedHandled) {
            connectedHandled = true;
            AppUtils.startThread(false, null, new MainScreenTask(0, this), 31);
        }
        if (binding.screenOffButton.isEnabled()) {
            TextView screenOffButton = binding.screenOffButton;
            String label;
            if (s.casting) {
                label = "Detener transmisi\u00f3n al tablero";
            } else {
                Context context = this.activity;
                J1.k_2.e(context, "a");
                // Below API level 33 no hint is looked up. From 33 on, a missing vinculado flag in
                // the conector preferences asks for one-time setup; otherwise
                // AdbKeyManager.needsRelink asks for relinking.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (!context.getSharedPreferences("conector", 0).getBoolean("vinculado", false)) {
                        hint = "configurar (una vez)";
                    } else if (AdbKeyManager.needsRelink) {
                        hint = "falta volver a vincular";
                    }
                }
                if (hint != null) {
                    label = "Pantalla apagada: ".concat(hint);
                } else {
                    label = "Pantalla apagada: elegir app (beta)";
                }
            }
            screenOffButton.setText(label);
        }
        binding.screenOffButton.setBackgroundTintList(C.i.b(activity, s.casting && BikeConnection.isMirroring() ? 2131034164 : 2131034892));
        binding.castButton.setBackgroundTintList(C.i.b(activity, !s.casting ? 2131034146 : 2131034164));
    }

    public final void refreshLinkLabel() {
        BikeDevice bike = AppUtils.loadSavedBike(activity);
        hasSavedBike = bike != null;
        lastRendered = null;
        ConnectBinding connectBinding = this.connectBinding;
        TextView linkLabel = connectBinding.linkLabel;
        String label;
        if (bike != null) {
            label = bike.name + "  \u00b7  modelo " + bike.model;
        } else {
            label = "Ninguna moto vinculada";
        }
        linkLabel.setText(label);
        connectBinding.unlinkButton.setVisibility(hasSavedBike ? 0 : 8);
    }
}
