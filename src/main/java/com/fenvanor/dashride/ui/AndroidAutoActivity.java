/*
 * Builds a screen for projecting Android Auto to a bike dashboard: cards with toggles,
 * navigation-app buttons, key buttons, a TextureView preview and setup buttons. After that it
 * mirrors the static state in BikeConnection through refreshState, which runs on every resume.
 * refreshState sets the status and main-button text and dims or lights the preview. While
 * projection is active it hands the preview surface to the MirrorRenderer through attachSurface.
 * onPause posts a task to that renderer with a null surface and clears surfaceAttached, so the
 * next resume attaches the surface again. The setup dialog comes from showSetupDialog, whose
 * content depends on isAutoInstalled. onCreate must run before refreshState, because the status,
 * mainButton, previewPad and testResult fields are only assigned there.
 */
package com.fenvanor.dashride.ui;

import app.ui.SetupDoneListener;
import app.ui.AndroidAutoActions;
import app.ui.AndroidAutoLauncher;
import app.ui.AndroidAutoTextureListener;
import app.ui.AndroidAutoToggleListener;
import app.ui.PreviewAspectTask;
import app.ui.FallbackListSupplier;
import app.ui.KeyPressAction;
import app.ui.NavigationAppLauncher;
import app.ui.AndroidAutoTouchListener;
import app.ui.ViewBuilder;

import kotlin.jvm.functions.Function0;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.dashride.util.DashRideUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

import app.bike.AndroidAutoSession;
import app.bike.BikeConnection;
import app.bike.BikeState;
import app.bike.EglSetupTask;
import app.bike.MirrorRenderer;
import app.bike.NavigationApp;

/**
 * Screen for projecting Android Auto to the bike dashboard. What it shows comes from
 * BikeConnection: a non-null androidAuto session means projection is active, and stateRef holds the
 * latest BikeState.
 */
public final class AndroidAutoActivity extends AppCompatActivity {
    public static final int $stable;
    public TextView status;
    public MaterialButton mainButton;
    public FrameLayout previewPad;
    public TextView testResult;
    public boolean pending;
    /**
     * Stops attachSurface from posting the surface to the renderer more than once; it is cleared
     * in onPause and whenever refreshState finds projection inactive.
     */
    public boolean surfaceAttached;
    /**
     * Holds the last server-down message that opened the setup dialog, so the same message does
     * not open it again on later refreshes.
     */
    public String lastMessage;
    /**
     * Holds the last dialog shown; showSetupDialog does nothing while this one is still showing.
     */
    public AlertDialog dialog;
    public TextureView textureView;
    /**
     * Created once from the preview's SurfaceTexture and then reused on every later attach.
     */
    public Surface surface;
    /**
     * Lazily built ViewBuilder; nothing is created until the first getUi call, which happens in
     * onCreate.
     */
    public final Lazy uiHolder;
    /**
     * Package name checked by isAutoInstalled to decide whether the setup dialog offers install or
     * setup steps.
     */
    public final String autoPackage;

    public AndroidAutoActivity() {
        this.uiHolder = LazyKt.lazy(new AndroidAutoActions(this, 15));
        this.autoPackage = "com.google.android.projection.gearhead";
    }

    /**
     * Every view factory call in this class goes through here, so the first call creates the
     * ViewBuilder and later calls reuse it.
     */
    public final ViewBuilder getUi() {
        return (ViewBuilder) this.uiHolder.getValue();
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final ViewGroup screen = getUi().createScreen("Android Auto", "Waze, Google Maps, tu música y tus mensajes en el tablero, con la pantalla del celular apagada.");
        final ViewGroup card = this.getUi().createCard();
        // The status text starts empty; refreshState fills it on resume.
        final TextView status = this.getUi().createValueText("", 18.0f, 2131034146);
        card.addView(this.status = status);
        card.addView(this.mainButton = this.getUi().createButton("Abrir Android Auto en el tablero", false, new AndroidAutoActions(this, 3)));
        final MaterialSwitch switchMaterial = new MaterialSwitch(this, null);
        switchMaterial.setText((CharSequence) "Imagen nítida (más calor en celulares sencillos)");
        final List entries = AndroidAutoSession.CERT_NAMES;
        // The checked state is set before the listener is attached, so restoring the saved
        // preference does not fire the toggle callback.
        switchMaterial.setChecked(DashRideUtils.prefersHighQuality(this));
        switchMaterial.setOnCheckedChangeListener(new AndroidAutoToggleListener(this, 0));
        card.addView(switchMaterial);
        final MaterialSwitch switchMaterial2 = new MaterialSwitch(this, null);
        switchMaterial2.setText((CharSequence) "Barra con odómetro, batería, RPM y avisos");
        switchMaterial2.setChecked(DashRideUtils.showStatusBar(this));
        switchMaterial2.setOnCheckedChangeListener(new AndroidAutoToggleListener(this, 1));
        card.addView(switchMaterial2);
        card.addView(this.getUi().createCaption("Cuando arranque puedes bloquear el celular: sigue en el tablero. El sonido sale por el celular o por tu intercomunicador."));
        screen.addView(card);
        final ViewGroup card2 = this.getUi().createCard();
        card2.addView(this.getUi().createLabel("Pantalla del tablero"));
        card2.addView(this.getUi().createCaption("Toca Waze o Google Maps: se abre en tu celular. Busca tu destino y dale «Ir»; la ruta aparece sola en el tablero. Luego puedes bloquear el celular. Abajo ves lo mismo que la moto y puedes tocarlo."));
        final LinearLayout linearLayout = new LinearLayout(this);
        // Orientation 0 is horizontal, so the two navigation buttons sit side by side.
        linearLayout.setOrientation(0);
        addNavButton(this, linearLayout, "Waze", NavigationApp.WAZE);
        addNavButton(this, linearLayout, "Google Maps", NavigationApp.MAPS);
        card2.addView(linearLayout);
        final FrameLayout previewPad = new FrameLayout(this);
        previewPad.setBackgroundColor(Color.parseColor("#1B1F24"));
        final TextView detailText = new TextView(this);
        detailText.setText((CharSequence) "Aquí verás Android Auto");
        detailText.setTextColor(Color.parseColor("#5A6470"));
        detailText.setTextAlignment(4);
        final TextureView textureView = new TextureView(this);
        // The texture listener gets the placeholder text, so the listener can change it as the
        // surface becomes available.
        textureView.setSurfaceTextureListener(new AndroidAutoTextureListener(this, detailText));
        this.textureView = textureView;
        // The texture fills the pad, and the placeholder is added after it, so FrameLayout draws
        // the text on top, centred and with its natural height.
        previewPad.addView((View) textureView, (ViewGroup.LayoutParams) new FrameLayout.LayoutParams(-1, -1));
        previewPad.addView((View) detailText, (ViewGroup.LayoutParams) new FrameLayout.LayoutParams(-1, -2, 17));
        // Touches on the whole pad go to AndroidAutoTouchListener, which makes the preview act as
        // a touch screen for the dashboard.
        previewPad.setOnTouchListener((View.OnTouchListener) new AndroidAutoTouchListener());
        // The pad starts 150dp tall at full width; PreviewAspectTask is posted so it can adjust
        // the pad after this method has returned.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, this.getUi().dp(150));
        layoutParams.topMargin = this.getUi().dp(8);
        previewPad.setLayoutParams((ViewGroup.LayoutParams) layoutParams);
        previewPad.post(new PreviewAspectTask(previewPad));
        // Keeps the pad so refreshState can set its alpha.
        this.previewPad = previewPad;
        card2.addView((View) previewPad);
        // Each pair joins a label to a KeyPressAction; buildButtonRow wraps every action in its
        // own button.
        card2.addView((View) buildButtonRow(this, new Pair("Atrás", new KeyPressAction(0, 1)), new Pair("Inicio / Apps", new KeyPressAction(0, 2))));
        card2.addView((View) buildButtonRow(this, new Pair("⏮", new KeyPressAction(0, 3)), new Pair("⏯", new KeyPressAction(0, 4)), new Pair("⏭", new KeyPressAction(0, 5))));
        screen.addView(card2);
        final ViewGroup card3 = this.getUi().createCard();
        card3.addView(this.getUi().createLabel("Cómo funciona (beta)"));
        card3.addView(this.getUi().createCaption("DashRide hace de «carro» para el Android Auto de tu celular: recibe la pantalla de Android Auto y la manda al tablero de la moto. Así puedes usar Waze o Google Maps en el tablero, con la pantalla del celular apagada.\n\n• Waze y Google Maps: los abre por ti. Si no los encuentra, tócalos en la vista previa de abajo.\n• La vista previa sirve de pantalla táctil: lo que toques ahí se toca en el tablero.\n• Abajo del tablero sale una barra con odómetro, batería, RPM y avisos (pata lateral, batería, gasolina).\n• «Imagen nítida» se ve mejor pero calienta más el celular. Si se calienta, déjala apagada.\n• Para volver al mapa normal de DashRide toca «Quitar».\n\nSi algo falla, la app nos manda el reporte sola. También puedes tocar «Reportar falla» apenas pase."));
        screen.addView(card3);
        final ViewGroup card4 = this.getUi().createCard();
        card4.addView(this.getUi().createLabel("Déjalo listo (solo la primera vez)"));
        card4.addView(this.getUi().createCaption("1. Toca «Abrir ajustes de Android Auto».\n2. Baja hasta el final, donde dice «Versión», y tócalo 10 veces seguidas. Acepta el aviso que sale.\n3. Arriba a la derecha toca los tres puntos ⋮ y elige «Iniciar servidor unidad principal».\n4. Vuelve aquí y toca «Probar conexión».\n5. La primera vez el celular muestra «Bienvenido a Android Auto»: toca Continuar.\n\nSi reinicias el celular, repite solo el paso 3.\n\nEn Xiaomi, Redmi y POCO: para que no se corte al bloquear, toca «Batería de Android Auto» y deja Ahorro de batería en «Sin restricciones» e Inicio automático encendido. Haz lo mismo con DashRide."));
        card4.addView(this.getUi().createButton("Ver la guía paso a paso", true, new AndroidAutoActions(this, 5)));
        card4.addView(this.getUi().createButton("Abrir ajustes de Android Auto", true, new AndroidAutoActions(this, 6)));
        card4.addView(this.getUi().createButton("Batería de Android Auto", true, new AndroidAutoActions(this, 0)));
        card4.addView(this.getUi().createButton("Probar conexión", true, new AndroidAutoActions(this, 1)));
        card4.addView(this.getUi().createButton("Reportar falla", true, new AndroidAutoActions(this, 2)));
        final TextView testResult = this.getUi().createCaption("");
        card4.addView(this.testResult = testResult);
        screen.addView(card4);
        final TextView caption = this.getUi().createCaption("No necesitas las opciones de desarrollador del celular ni el botón morado. Para que no se corte con la pantalla apagada, deja a DashRide sin restricción de batería.");
        caption.setPadding(this.getUi().dp(6), this.getUi().dp(10), this.getUi().dp(6), 0);
        screen.addView(caption);
        // Runs after the whole layout is built, so the launcher can use the fields assigned above.
        new AndroidAutoLauncher(this).launch();
    }

    // Opens the Android Auto settings screen, falling back to the app's launch intent.
    public static final void openAutoSettings(final AndroidAutoActivity androidAutoActivity) {
        final Intent intent = new Intent("com.google.android.projection.gearhead.SETTINGS").addFlags(268435456);
        try {
            androidAutoActivity.startActivity(intent);
            return;
        }
        catch (Throwable e) {
        }
        try {
            // getLaunchIntentForPackage returns null when the package is absent, and startActivity
            // then throws; the catch blocks accept any Throwable, so each failure falls through to
            // the next step.
            androidAutoActivity.startActivity(androidAutoActivity.getPackageManager().getLaunchIntentForPackage("com.google.android.projection.gearhead"));
            return;
        }
        catch (Throwable e) {
        }
        // Reached only when both intents failed to start.
        androidAutoActivity.testResult.setText((CharSequence) "No encontré Android Auto en este celular.");
    }

    /**
     * Gives every navigation button weight 1 and width 0, so two buttons split the row evenly,
     * each with a 6dp end margin and a 56dp height.
     */
    public static final void addNavButton(final AndroidAutoActivity androidAutoActivity, final LinearLayout linearLayout, final String s, final NavigationApp navigationApp) {
        final ViewBuilder ui = androidAutoActivity.getUi();
        final NavigationAppLauncher launcher = new NavigationAppLauncher(androidAutoActivity, s, navigationApp);
        final Locale locale = ViewBuilder.locale;
        final MaterialButton button = ui.createButton(s, false, launcher);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, androidAutoActivity.getUi().dp(56), 1.0f);
        layoutParams.setMarginEnd(androidAutoActivity.getUi().dp(6));
        linearLayout.addView((View)button, (ViewGroup.LayoutParams)layoutParams);
    }

    /**
     * Each pair's first value must be a String label and its second a Function0 action, or the casts
     * below throw ClassCastException. An empty array gives an empty row.
     */
    public static final LinearLayout buildButtonRow(final AndroidAutoActivity androidAutoActivity, final Pair... array) {
        final LinearLayout linearLayout = new LinearLayout(androidAutoActivity);
        linearLayout.setOrientation(0);
        for (int i = 0; i < array.length; ++i) {
            final Pair pair = array[i];
            final String s = (String) pair.getFirst();
            final Function0 task = (Function0) pair.getSecond();
            // Each button is 52dp tall with weight 1, so for three buttons each gets about a third
            // of the row minus its 4dp end margin.
            final MaterialButton button = androidAutoActivity.getUi().createButton(s, true, new FallbackListSupplier(task, 0));
            button.setTextSize(13.0f);
            button.setPadding(0, 0, 0, 0);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, androidAutoActivity.getUi().dp(52), 1.0f);
            layoutParams.setMarginEnd(androidAutoActivity.getUi().dp(4));
            layoutParams.topMargin = androidAutoActivity.getUi().dp(6);
            linearLayout.addView((View)button, (ViewGroup.LayoutParams)layoutParams);
        }
        return linearLayout;
    }

    /**
     * Reads BikeState and whether a session exists from BikeConnection's static fields, then
     * updates every view that depends on them. It must run after onCreate; onResume calls it.
     */
    public final void refreshState() {
        // The state value is dereferenced below without a null check, so stateRef must always hold
        // a BikeState.
        final BikeState bikeState = (BikeState)BikeConnection.stateRef.getValue();
        final boolean active = BikeConnection.androidAuto != null;
        String text;
        if (active) {
            // While active, the state's own androidAuto text wins; when it is null the fallback is
            // used, so an active session with a null text shows "Android Auto activo".
            text = bikeState.androidAuto;
            if (text == null) {
                text = "Android Auto activo";
            }
        }
        else {
            text = (bikeState.connected ? "Listo para empezar" : "Primero conecta la moto");
        }
        this.status.setText((CharSequence)text);
        this.mainButton.setText((CharSequence)(active ? "Quitar Android Auto del tablero" : "Abrir Android Auto en el tablero"));
        // Enabled when active, so projection can be stopped, or when the bike is connected, so it
        // can start; it is disabled only when neither holds.
        this.mainButton.setEnabled(active || bikeState.connected);
        this.previewPad.setAlpha(active ? 1.0f : 0.4f);
        if (active) {
            // attachSurface returns early when already attached or when the texture is not ready,
            // so calling it on every refresh is harmless.
            this.attachSurface();
        }
        else {
            // Cleared while inactive so the next activation posts the surface again.
            this.surfaceAttached = false;
        }
        String s;
        // A state message is shown only when projection is inactive; while active it is dropped
        // and testResult keeps its previous text.
        if ((s = bikeState.message) != null) {
            if (active) {
                s = null;
            }
            if (s != null) {
                this.testResult.setText((CharSequence)s);
            }
        }
        // The first time the state reports projection on the dashboard, aa_ok is stored once;
        // showSetupDialog later reads it to pick the shorter restart wording.
        if ("Android Auto en el tablero".equals(bikeState.androidAuto) && !this.getSharedPreferences("dashride", 0).getBoolean("aa_ok", false)) {
            this.getSharedPreferences("dashride", 0).edit().putBoolean("aa_ok", true).apply();
        }
        final String message = bikeState.message;
        // Opens the dialog only if all of these hold: projection is inactive, the message contains
        // the server-off text, it differs from the last one that opened the dialog, and this
        // window has focus.
        if (!active && message != null && StringsKt.contains(message, "El servidor de Android Auto está apagado. Abre Android Auto, toca los tres puntos ⋮ y elige «Iniciar servidor unidad principal».", false) && !message.equals(this.lastMessage) && this.hasWindowFocus()) {
            // Recorded before the dialog opens, so the next refresh with the same message skips
            // it.
            this.lastMessage = message;
            this.showSetupDialog(true, new AndroidAutoActions(this, 7));
        }
    }

    /**
     * serverDown picks the title and opening line, and task runs from the "Ya lo hice" button.
     * That button is added only when the Android Auto package is installed, so the task is never
     * wired up otherwise.
     */
    public final void showSetupDialog(final boolean serverDown, final Function0 task) {
        final Dialog dialog = this.dialog;
        // A dialog that is still showing blocks a second one; a dismissed or never-created dialog
        // lets a new one be built.
        if (dialog == null || !dialog.isShowing()) {
            final LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(1);
            linearLayout.setPadding(this.getUi().dp(20), this.getUi().dp(4), this.getUi().dp(20), this.getUi().dp(8));
            // Without the package, the dialog has only the install line and button, and none of
            // the setup steps.
            if (!this.isAutoInstalled()) {
                addLine(linearLayout, this, "Este celular no tiene la app Android Auto. Instálala gratis desde Play Store y vuelve aquí.");
                addButton(linearLayout, this, "Instalar Android Auto", new AndroidAutoActions(this, 8));
            }
            else {
                if (serverDown) {
                    String s;
                    // aa_ok is true only after a successful projection was seen in refreshState,
                    // so returning users get the "only step 2" wording.
                    if (this.getSharedPreferences("dashride", 0).getBoolean("aa_ok", false)) {
                        s = "El servidor de Android Auto se apagó. Pasa cada vez que reinicias el celular o cuando el celular cierra Android Auto. Haz solo el paso 2.";
                    }
                    else {
                        s = "Falta prender el servidor de Android Auto. Son 2 pasos y solo toma un minuto.";
                    }
                    addLine(linearLayout, this, s);
                }
                else {
                    addLine(linearLayout, this, "Antes de la primera vez hay que dejar listo Android Auto. Son 2 pasos y solo toma un minuto.");
                }
                addHeading(linearLayout, this, "Paso 1 · Activar el modo de desarrollo (solo una vez)");
                addLine(linearLayout, this, "1. Toca el botón «Abrir Android Auto» de aquí abajo.");
                addLine(linearLayout, this, "2. Baja hasta el final de la lista, donde dice «Versión».");
                addLine(linearLayout, this, "3. Toca «Versión» 10 veces seguidas, rápido.");
                addLine(linearLayout, this, "4. Si sale «¿Permitir la configuración de desarrollo?», toca Aceptar.");
                addLine(linearLayout, this, "Si te dice que ya eres desarrollador, este paso ya está hecho.");
                addButton(linearLayout, this, "Abrir Android Auto", new AndroidAutoActions(this, 9));
                addHeading(linearLayout, this, "Paso 2 · Prender el servidor (cada vez que reinicies el celular)");
                addLine(linearLayout, this, "1. En esa misma pantalla de Android Auto, toca los tres puntos ⋮ de arriba a la derecha.");
                addLine(linearLayout, this, "2. Toca «Iniciar servidor unidad principal». No pasa nada más en pantalla: así está bien.");
                addLine(linearLayout, this, "3. Si en cambio dice «Detener servidor unidad principal», ya está prendido: no lo toques.");
                addLine(linearLayout, this, "Si no salen los tres puntos ⋮ o esa opción, te faltó el paso 1.");
                addButton(linearLayout, this, "Abrir Android Auto", new AndroidAutoActions(this, 10));
                final String manufacturer = Build.MANUFACTURER;
                final Locale locale = Locale.ROOT;
                // Locale.ROOT keeps lowercasing independent of the device language, so the brand
                // matching below is the same in every locale.
                final String lowerCase = manufacturer.toLowerCase(locale);
                // Manufacturers that get the extra battery step below
                final List brands = CollectionsKt.listOf(new String[] { "xiaomi", "redmi", "poco", "honor", "huawei", "oppo", "realme", "vivo", "oneplus", "infinix", "tecno", "itel", "motorola" });
                boolean matched = false;
                final Iterator iterator = brands.iterator();
                while (iterator.hasNext()) {
                    // Plain substring match on the lowercased manufacturer: for example "HUAWEI"
                    // becomes "huawei", which contains the "huawei" entry, so the extra battery
                    // step is added. A manufacturer matching none of the entries skips it.
                    if (StringsKt.contains(lowerCase, (String)iterator.next(), false)) {
                        matched = true;
                        break;
                    }
                }
                if (matched) {
                    addHeading(linearLayout, this, "Paso 3 · Que no se corte al bloquear");
                    addLine(linearLayout, this, "En tu celular toca el botón de abajo, entra a Batería o Ahorro de batería y elige «Sin restricciones». Si hay «Inicio automático», actívalo.");
                    addButton(linearLayout, this, "Batería de Android Auto", new AndroidAutoActions(this, 11));
                }
                addHeading(linearLayout, this, "Listo");
                addLine(linearLayout, this, "Vuelve a DashRide y toca «Ya lo hice». La primera vez el celular puede mostrar «Bienvenido a Android Auto» o pedir permisos: acepta todo.");
            }
            // The content sits in a ScrollView because the full set of steps can be taller than
            // the dialog.
            final ScrollView view = new ScrollView(this);
            view.addView((View)linearLayout);
            final MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(this);
            String message;
            if (serverDown) {
                message = "Falta prender Android Auto";
            }
            else {
                message = "Dejemos listo Android Auto";
            }
            alertBuilder.setTitle(message);
            alertBuilder.setView((View)view);
            // A null listener means "Cerrar" just closes the dialog.
            alertBuilder.setNegativeButton("Cerrar", null);
            if (this.isAutoInstalled()) {
                alertBuilder.setPositiveButton("Ya lo hice", new SetupDoneListener(task));
            }
            // Stored so the showing check above can prevent stacked dialogs.
            this.dialog = alertBuilder.show();
        }
    }

    /**
     * Each step line is a caption with a 3dp top gap, added in call order.
     */
    public static final void addLine(final LinearLayout linearLayout, final AndroidAutoActivity androidAutoActivity, final String s) {
        final TextView caption = androidAutoActivity.getUi().createCaption(s);
        caption.setPadding(0, androidAutoActivity.getUi().dp(3), 0, 0);
        linearLayout.addView((View)caption);
    }

    /**
     * Headings get 14dp above and 2dp below, which separates the step groups.
     */
    public static final void addHeading(final LinearLayout linearLayout, final AndroidAutoActivity androidAutoActivity, final String s) {
        final TextView label = androidAutoActivity.getUi().createLabel(s);
        label.setPadding(0, androidAutoActivity.getUi().dp(14), 0, androidAutoActivity.getUi().dp(2));
        linearLayout.addView((View)label);
    }

    /**
     * Each dialog button wraps its task in FallbackListSupplier with mode 1, while the key-button
     * rows use mode 0.
     */
    public static final void addButton(final LinearLayout linearLayout, final AndroidAutoActivity androidAutoActivity, final String s, final Function0 task) {
        linearLayout.addView(androidAutoActivity.getUi().createButton(s, true, new FallbackListSupplier(task, 1)));
    }

    public final void openAutoAndroid() {
        // The button is disabled before the background thread starts, so repeated taps cannot
        // start a second run; refreshState enables it again later.
        this.mainButton.setEnabled(false);
        // Kotlin's thread call here starts the thread at once as a non-daemon with default class
        // loader, name and priority (-1), and runs action 12 on it.
        ThreadsKt.thread(true, false, null, null, -1, new AndroidAutoActions(this, 12));
    }

    @Override
    public final void onPause() {
        super.onPause();
        final BikeConnection connection = BikeConnection.INSTANCE;
        final MirrorRenderer projection = BikeConnection.mirrorRenderer;
        if (projection != null) {
            // Posted to the renderer's handler so the task runs on that handler's thread; it
            // passes a null surface and a 0 by 0 size instead of the preview surface.
            projection.handler.post((Runnable)new EglSetupTask(projection, null, 0, 0));
        }
        // Cleared so that onResume, through refreshState, posts the surface again.
        this.surfaceAttached = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every return to the screen re-reads the shared bike state, because it can change while
        // the activity is paused.
        this.refreshState();
    }

    /**
     * getPackageInfo throws when the package is not installed; any Throwable is treated as not
     * installed.
     */
    public final boolean isAutoInstalled() {
        try {
            this.getPackageManager().getPackageInfo(this.autoPackage, 0);
            return true;
        }
        catch (Throwable e) {
            return false;
        }
    }

    /**
     * Each guard returns quietly when something is missing: the view, its SurfaceTexture, the
     * session, or when the surface is already attached. The method is called on each refresh until
     * all of these are present.
     */
    public final void attachSurface() {
        final TextureView textureView = this.textureView;
        if (textureView == null) {
            return;
        }
        final SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        if (surfaceTexture == null) {
            return;
        }
        final BikeConnection connection = BikeConnection.INSTANCE;
        if (BikeConnection.androidAuto == null) {
            return;
        }
        if (this.surfaceAttached) {
            return;
        }
        if (this.surface == null) {
            // Created only once; later attaches reuse the same Surface for the same texture.
            this.surface = new Surface(surfaceTexture);
        }
        final Surface surface = this.surface;
        // The view's current pixel size is sent with the surface, so the renderer receives the
        // preview's dimensions at attach time.
        final int width = textureView.getWidth();
        final int height = textureView.getHeight();
        final MirrorRenderer projection = BikeConnection.mirrorRenderer;
        if (projection != null) {
            // The setup runs on the renderer's handler thread, not the UI thread.
            projection.handler.post((Runnable)new EglSetupTask(projection, surface, width, height));
        }
        this.surfaceAttached = true;
    }

    static {
        $stable = 0;
    }
}
