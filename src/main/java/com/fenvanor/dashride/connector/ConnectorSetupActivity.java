/*
 * Guides the user through a three-step setup: enable developer options, turn on wireless
 * debugging, and pair the app over ADB with a six-digit code typed into a notification. onCreate
 * builds the whole screen in code, with addStep creating each step's container, title and button,
 * and createTextView creating every text block. The step views and the finished-state layout are
 * kept in fields. refreshTask is posted to the main handler on resume and removed on pause.
 * startPairing posts the code notification, restarts network service discovery for the pairing
 * service and opens developer settings, falling back to the main settings screen.
 */
package com.fenvanor.dashride.connector;

import kotlin.jvm.functions.Function0;

import app.connector.DeveloperSettingsAction;
import app.connector.PairingRedirect;
import app.connector.RebindDialogListener;
import app.connector.ServiceDiscoveryListener;
import app.dashride.util.DashRideUtils;
import refresh.RefreshTask;
import steps.StepViews;
import ui.ButtonClickListener;
import app.ui.ClickDispatchListener;
import app.ui.ClickRouter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class ConnectorSetupActivity extends Activity {
   public LinearLayout doneLayout;
   public StepViews stepOne;
   public StepViews stepThree;
   public StepViews stepTwo;

   /**
    * Bound to the main looper, so refreshTask and the delayed PairingRedirect run on the UI
    * thread.
    */
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * Set once the rebind redirect has been posted, so a later onResume of the same instance does
    * not post it again. It is not saved in any bundle, so a recreated activity starts with false.
    */
   public boolean redirectScheduled;
   public final RefreshTask refreshTask = new RefreshTask(11, this);

   /**
    * Builds one step as a vertical block of title, description and a button whose click runs
    * action, then appends it to container. It returns the three views so updateStep can change
    * them later. The top padding is 18 dp converted to pixels, e.g. 36 px at density 2.0.
    */
   public final StepViews addStep(LinearLayout container, String title, String description, String buttonText, Function0 action) {
      LinearLayout step = new LinearLayout(this);
      step.setOrientation(1);
      step.setPadding(0, (int)(this.getResources().getDisplayMetrics().density * 18), 0, 0);
      // Mask 24 clears padding and color but not bold, so the title stays bold at 18 sp with no
      // top padding.
      TextView titleView = createTextView(this, title, 18.0F, true, 0, null, 24);
      step.addView(titleView);
      // Mask 20 keeps the 4 dp top padding and drops the color.
      step.addView(createTextView(this, description, 15.0F, false, 4, null, 20));
      Button btn = new Button(this);
      btn.setText(buttonText);
      btn.setOnClickListener(new ClickDispatchListener(action, 4));
      btn.setGravity(17);
      step.addView(btn);
      container.addView(step);
      return new StepViews(step, titleView, btn);
   }

   // A finished step gets a check mark and hides its button; steps that are neither done nor ready are dimmed.
   public static final void updateStep(ConnectorSetupActivity activity, StepViews step, boolean done, boolean ready, String label) {
      ((TextView) step.title).setText((done ? "✅ " : "").concat(label));
      // For example, done=false and ready=false gives 0.45, while a ready or finished step is
      // fully opaque.
      float alpha = !ready && !done ? 0.45F : 1.0F;
      ((LinearLayout) step.container).setAlpha(alpha);
      // 8 is View.GONE and 0 is View.VISIBLE, so a finished step's button disappears while an
      // unfinished one stays shown, enabled only when ready.
      int visibility = done ? 8 : 0;
      Button button = (Button) step.button;
      button.setVisibility(visibility);
      button.setEnabled(ready);
   }

   // Bits of defaultsMask reset bold (4), top padding (8) and text color (16) to their defaults.
   public static TextView createTextView(
      ConnectorSetupActivity activity, String text, float textSize, boolean bold, int topPaddingDp, Integer color, int defaultsMask
   ) {
      // Set bits override what the caller passed: mask 20 with bold=true still yields normal
      // weight and no color, but keeps the padding.
      if ((defaultsMask & 4) != 0) {
         bold = false;
      }

      if ((defaultsMask & 8) != 0) {
         topPaddingDp = 0;
      }

      if ((defaultsMask & 16) != 0) {
         color = null;
      }

      TextView view = new TextView(activity);
      view.setText(text);
      view.setTextSize(textSize);
      if (bold) {
         // Style 1 is Typeface.BOLD, applied over the view's current typeface.
         view.setTypeface(view.getTypeface(), 1);
      }

      if (color != null) {
         view.setTextColor(color.intValue());
      }

      float padding = topPaddingDp;
      // Padding is given in dp and converted with the display density; the int cast truncates,
      // e.g. 6 dp at density 2.75 gives 16 px.
      view.setPadding(0, (int)(activity.getResources().getDisplayMetrics().density * padding), 0, 0);
      return view;
   }

   public static String getManufacturer() {
      String manufacturer = Build.MANUFACTURER;
      // Locale.ROOT keeps lowercasing independent of the device language, so the brand checks in
      // onCreate match consistently.
      return manufacturer.toLowerCase(Locale.ROOT);
   }

   public final void showRebindDialog(String title, String message) {
      // Showing a dialog on a finishing or destroyed activity would fail, so the call is skipped
      // in that state.
      if (!this.isFinishing() && !this.isDestroyed()) {
         new AlertDialog.Builder(this).setTitle(title).setMessage(message)
               .setPositiveButton("Volver a vincular", new RebindDialogListener(this)).setNegativeButton("Cancelar", null)
               .show();
      }
   }

   // Falls back to the main settings screen when the requested one is not available.
   public final void openSettings(String action) {
      boolean failed = false;
      // startActivity throws when no activity handles the action; any Throwable here is treated as
      // that case.
      try {
         this.startActivity(new Intent(action));
      } catch (Throwable e) {
         failed = true;
      }

      if (failed) {
         this.startActivity(new Intent("android.settings.SETTINGS"));
      }
   }

   public final void startPairing() {
      // On API 33 and later, posting the code notification needs this permission. The request is
      // asynchronous, so the notification below is posted whether or not it has been granted yet.
      if (Build.VERSION.SDK_INT >= 33 && this.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
         this.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
      }

      Context applicationContext = this.getApplicationContext();
      DashRideUtils.showPairNotification(applicationContext,
            "Esperando el código… Toca «Vincular dispositivo con código» en Depuración inalámbrica.");
      NsdManager nsdManager = applicationContext.getSystemService(NsdManager.class);
      // Only one discovery listener is kept, in a static field. The previous one is stopped first
      // so repeated taps do not leave several discoveries running, and the exception thrown for a
      // listener that is no longer registered is ignored.
      ServiceDiscoveryListener previous = DashRideUtils.store;
      if (previous != null) {
         try {
            nsdManager.stopServiceDiscovery(previous);
         } catch (Throwable ignored) {
         }
      }

      // Protocol 1 is NsdManager.PROTOCOL_DNS_SD. The new listener is stored as it is passed in,
      // so the next call can stop it.
      nsdManager.discoverServices("_adb-tls-pairing._tcp", 1,
            DashRideUtils.store = new ServiceDiscoveryListener(nsdManager, applicationContext, 1));
      boolean failed = false;
      try {
         // The extra names the wireless-debugging toggle within developer options. If that screen
         // cannot open, the main settings screen is used instead.
         this.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
               .putExtra(":settings:fragment_args_key", "toggle_adb_wireless"));
      } catch (Throwable e) {
         failed = true;
      }

      if (failed) {
         this.openSettings("android.settings.SETTINGS");
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      float padDp = 20;
      // 20 dp in pixels, used for the outer padding and again as the top padding of the done
      // layout.
      int pad = (int)(this.getResources().getDisplayMetrics().density * padDp);
      LinearLayout lay = new LinearLayout(this);
      lay.setOrientation(1);
      lay.setPadding(pad, pad, pad, pad);
      // When launched with this extra, the screen starts with a bold orange notice that only the
      // code step remains; mask 8 drops its top padding.
      boolean rebind = this.getIntent().getBooleanExtra("volver_a_vincular", false);
      if (rebind) {
         String msg = "Solo falta el código de 6 números: los pasos 1 y 2 ya están hechos. Te abrimos Ajustes; toca «Depuración inalámbrica» → «Vincular dispositivo con código» y escribe el código en la notificación de DashRide.";
         Integer fg = Integer.valueOf(Color.rgb(230, 126, 34));
         lay.addView(createTextView(this, msg, 16f, true, 0, fg, 8));
      }

      lay.addView(createTextView(this, "Pantalla apagada (opcional)", 24f, true, 0, null, 24));
      String msg = "Con esta función, la app que elijas (Waze, Google Maps, música…) se ve en el tablero aunque el celular esté bloqueado y con la pantalla apagada. Así gastas mucha menos batería.\n\nPara eso DashRide necesita un permiso especial de Android. Se configura UNA sola vez, en unos 2 minutos. Sigue los pasos en orden: cada uno se marca con ✅ cuando está listo.";
      lay.addView(createTextView(this, msg, 15f, false, 8, null, 20));

      String stepOneText;
      // Xiaomi, Redmi and Poco devices get MIUI wording, Samsung gets its own path to the build
      // number, and all others get generic text. The same brand test picks the extra note for step
      // two.
      if (!getManufacturer().contains("xiaomi") && !getManufacturer().contains("redmi") && !getManufacturer().contains("poco")) {
         if (getManufacturer().contains("samsung")) {
            stepOneText = "Toca el botón. Entra a «Información de software» y toca 7 veces seguidas «Número de compilación». Puede pedir tu PIN. Verás el mensaje «Modo de desarrollador activado». Vuelve aquí.";
         } else {
            stepOneText = "Toca el botón. Busca «Número de compilación» (a veces dentro de «Información de software») y tócalo 7 veces seguidas. Puede pedir tu PIN. Verás un mensaje de que ya eres desarrollador. Vuelve aquí.";
         }
      } else {
         stepOneText = "Toca el botón. En «Sobre el teléfono» toca 7 veces seguidas «Versión de MIUI» (o «Versión del SO»). Puede pedir tu PIN. Verás el mensaje «Ahora eres desarrollador». Vuelve aquí.";
      }

      this.stepOne = this.addStep(lay, "1. Activar «Opciones de desarrollador»", stepOneText, "Abrir «Acerca del teléfono»", new DeveloperSettingsAction(this, 0));

      String xiaomiNote;
      if (!getManufacturer().contains("xiaomi") && !getManufacturer().contains("redmi") && !getManufacturer().contains("poco")) {
         xiaomiNote = "";
      } else {
         xiaomiNote = "\n\nEn Xiaomi activa también «Depuración USB (ajustes de seguridad)» en la misma pantalla.";
      }

      // The non-breaking hyphen in Wi‑Fi keeps the word from wrapping across lines.
      String stepTwoText = "Con\u00e9ctate a un Wi\u2011Fi (el de tu casa sirve). Toca el bot\u00f3n y en \u00abOpciones de desarrollador\u00bb busca \u00abDepuraci\u00f3n inal\u00e1mbrica\u00bb: act\u00edvala y, si pregunta, toca \u00abPermitir\u00bb.".concat(xiaomiNote);
      this.stepTwo = this.addStep(lay, "2. Encender «Depuración inalámbrica»", stepTwoText, "Abrir «Opciones de desarrollador»", new DeveloperSettingsAction(this, 1));

      this.stepThree = this.addStep(lay, "3. Vincular DashRide con un código", "Toca el botón. En «Depuración inalámbrica» toca «Vincular dispositivo con código de vinculación»: Android muestra un código de 6 números.\n\nSin cerrar esa ventana, baja la barra de notificaciones: en la de «DashRide: vincular conector» toca «Escribir código», escribe los 6 números y envía.\n\nSi dice que no se pudo, toca otra vez «Vincular dispositivo con código» y usa el código nuevo.", "Vincular ahora", new DeveloperSettingsAction(this, 2));

      // Placed beneath the steps and kept in a field, this block holds the success text, a
      // connection-test button and a rebind button.
      LinearLayout doneLayout = new LinearLayout(this);
      doneLayout.setOrientation(1);
      doneLayout.setPadding(0, (int)(this.getResources().getDisplayMetrics().density * padDp), 0, 0);
      Integer fg = Integer.valueOf(Color.rgb(18, 161, 80)); // #12A150
      doneLayout.addView(createTextView(this, "✅ ¡Todo listo!", 20f, true, 0, fg, 8));
      String text1 = "Ya puedes usar «Elegir app para el tablero» en la pestaña Moto. No tienes que volver a hacer esto: DashRide enciende sola lo que necesita cada vez.\n\nLa primera vez en el Wi\u2011Fi de la moto, Android puede preguntar «¿Permitir la depuración inalámbrica en esta red?»: marca «Permitir siempre en esta red».\n\nImportante: no borres los datos de DashRide ni la desinstales; eso borra la vinculación y toca repetir el código.";
      doneLayout.addView(createTextView(this, text1, 15f, false, 6, null, 20));
      Button testButton = new Button(this);
      testButton.setText("Probar la conexión");
      testButton.setOnClickListener(new ButtonClickListener(testButton, 4, this));
      doneLayout.addView(testButton);
      Button rebindButton = new Button(this);
      rebindButton.setText("Volver a vincular");
      rebindButton.setOnClickListener(new ClickRouter(10, this));
      doneLayout.addView(rebindButton);
      this.doneLayout = doneLayout;
      lay.addView(doneLayout);

      // Mask 4 keeps this note's 20 dp padding and its color; bold was already false.
      lay.addView(createTextView(this, "Seguridad: no mires videos ni manipules el celular mientras conduces. Usa esta función para navegación y música.", 13f, false, 20, Integer.valueOf(-7829368), 4));
      ScrollView scroll = new ScrollView(this);
      scroll.addView(lay);
      this.setContentView(scroll);
   }

   @Override
   public final void onPause() {
      // Removing pending posts stops refreshTask from running while the activity is paused;
      // onResume posts it again.
      this.mainHandler.removeCallbacks(this.refreshTask);
      super.onPause();
   }

   @Override
   public final void onResume() {
      super.onResume();
      Handler handler = this.mainHandler;
      // Posted rather than run directly, so the first refresh happens after onResume returns.
      handler.post(this.refreshTask);
      // The redirect is scheduled only when the screen was opened for rebinding, has not already
      // scheduled it, and the private "conector" preferences do not record "vinculado" as true. It
      // runs 1200 ms later.
      if (!this.redirectScheduled && this.getIntent().getBooleanExtra("volver_a_vincular", false) && !this.getSharedPreferences("conector", 0).getBoolean("vinculado", false)) {
         this.redirectScheduled = true;
         handler.postDelayed(new PairingRedirect(this), 1200L);
      }

   }
}
