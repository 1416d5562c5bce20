/*
 * Shows the bike dashboard's screen as live video and lets the phone control it. onCreate sizes
 * the video to BikeConnection's screen size, builds a black column holding the video surface, a
 * text row and navigation buttons, and wires the surface to VideoSurfaceCallback and
 * RemoteTouchListener. sendText reduces typed text to printable ASCII and sends it as TEXT and
 * KEYEV commands. stopCodec runs on destroy and tears down the MediaCodec; onResume closes the
 * screen once mirroring is no longer active.
 */
package com.fenvanor.dashride.ui;

import app.ui.ActivityFinisher;
import app.ui.ClickDispatchListener;
import app.ui.ClickRouter;
import app.ui.FieldEditorActionListener;
import app.ui.KeyPressAction;
import app.ui.KeyPressClickListener;
import app.ui.LayoutChangeListener;
import app.ui.RemoteTouchListener;
import app.ui.VideoSurfaceCallback;

import kotlin.jvm.functions.Function0;

import kotlin.text.StringsKt;

import kotlin.ResultKt;

import app.bike.BikeConnection;

import kotlin.Pair;

import android.app.Activity;
import android.media.MediaCodec;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.regex.Pattern;

public final class RemoteControlActivity extends Activity {

    public MediaCodec codec;
    public SurfaceView surface;
    /**
     * 800 x 352 are only starting values; onCreate replaces them with the size BikeConnection
     * reports before any view is built.
     */
    public int videoWidth = 800;
    public int videoHeight = 352;

    /**
     * Declared volatile so a change made by stopCodec is seen by other threads that read the flag.
     */
    public volatile boolean running = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mantiene la pantalla encendida mientras se controla el tablero.
        getWindow().addFlags(128);

        Pair screen = BikeConnection.getScreenSize();
        this.videoWidth = ((Number) screen.getFirst()).intValue();
        this.videoHeight = ((Number) screen.getSecond()).intValue();

        float density = this.getResources().getDisplayMetrics().density;

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(1);
        col.setBackgroundColor(-16777216);
        col.setGravity(1);
        // Padding and margins are given in dp and converted to pixels with the screen density, so
        // 12 dp becomes 36 px at density 3.0.
        int gap = (int) (12 * density);
        col.setPadding(gap, gap, gap, gap);

        TextView titulo = new TextView(this);
        titulo.setText("Toca la imagen para usar la app del tablero");
        titulo.setTextColor(-1);
        titulo.setTextSize(15.0F);
        titulo.setGravity(17);
        col.addView(titulo);

        FrameLayout videoBox = new FrameLayout(this);
        SurfaceView v = new SurfaceView(this);
        this.surface = v;
        videoBox.addView(v);
        // A height of 0 with weight 1 lets the video take whatever vertical space the other rows
        // leave.
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
        videoParams.bottomMargin = videoParams.topMargin = (int) (10 * density);
        col.addView(videoBox, videoParams);
        videoBox.addOnLayoutChangeListener(new LayoutChangeListener(0, this));

        LinearLayout navegacion = new LinearLayout(this);
        navegacion.setOrientation(0);
        navegacion.setGravity(17);

        LinearLayout teclado = new LinearLayout(this);
        teclado.setOrientation(0);
        teclado.setGravity(16);

        EditText campo = new EditText(this);
        campo.setHint("Escribe aquí y toca Enviar");
        campo.setTextColor(-1);
        campo.setHintTextColor(-7829368);
        campo.setSingleLine(true);
        // IME option 4 is the Send action, so the keyboard's action key is handled by
        // FieldEditorActionListener.
        campo.setImeOptions(4);
        campo.setOnEditorActionListener(new FieldEditorActionListener(1, campo));

        LinearLayout.LayoutParams campoParams = new LinearLayout.LayoutParams(0, -2, 1.0F);
        teclado.addView(campo, campoParams);

        Button enviar = new Button(this);
        enviar.setText("Enviar");
        enviar.setOnClickListener(new ClickRouter(4, campo));
        teclado.addView(enviar);

        Button borrar = new Button(this);
        borrar.setText("⌫");
        borrar.setOnClickListener(new KeyPressClickListener(1));
        teclado.addView(borrar);

        Button enter = new Button(this);
        enter.setText("↵");
        enter.setOnClickListener(new KeyPressClickListener(2));

        teclado.addView(enter);
        // The text row is added before the navigation row, so the buttons sit below the input.
        col.addView(teclado);


        addButton(this, navegacion, "Atrás", KeyPressAction.SEND_BACK);
        addButton(this, navegacion, "Usar en el celular", new ActivityFinisher(this, 0));
        addButton(this, navegacion, "Listo", new ActivityFinisher(this, 1));
        addButton(this, navegacion, "Detener", new ActivityFinisher(this, 2));

        col.addView(navegacion);

        TextView hint = new TextView(this);
        hint.setText("Toque: tocar · Arrastra: deslizar · Deja el dedo quieto: mantener presionado");
        hint.setTextColor(-7829368);
        hint.setTextSize(12.0F);
        hint.setGravity(17);
        col.addView(hint);

        Button soporte = new Button(this);
        soporte.setText("Enviar detalle a soporte");
        soporte.setTextSize(12.0F);
        soporte.setOnClickListener(new ClickRouter(5, this));
        col.addView(soporte);

        setContentView(col);

        // The surface callback and touch listener attach to the same SurfaceView stored in the
        // field, after setContentView.
        SurfaceView videoHolder = this.surface;
        videoHolder.getHolder().addCallback(new VideoSurfaceCallback(this));

        View touchTarget = this.surface;
        touchTarget.setOnTouchListener(new RemoteTouchListener(this));
    }

    public final void stopCodec() {

        // The running flag is cleared and the connection listener detached before the codec is
        // stopped.
        this.running = false;
        BikeConnection.stateListener = null;

        MediaCodec c = this.codec;
        if (c != null) {
            // Stop and release are wrapped separately, so a failure in stop still lets release
            // run; the failure results are discarded.
            try {
                c.stop();
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            try {
                c.release();
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
        }
        // With the field cleared, a repeat call skips the codec steps.
        this.codec = null;
    }

    @Override
    public final void onDestroy() {

        stopCodec();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Coming back to this screen after mirroring has ended closes it rather than showing a
        // stale video.
        if (!BikeConnection.isMirroring()) {
            finish();
        }
    }

    /**
     * Every button gets width 0 with weight 1, so the buttons in a row share its width equally.
     */
    public static final void addButton(RemoteControlActivity activity, LinearLayout row, String text, Function0 action) {
        Button b = new Button(activity);
        b.setText(text);
        b.setOnClickListener(new ClickDispatchListener(action, 2));
        row.addView(b, new LinearLayout.LayoutParams(0, -2, 1.0f));
    }

    /**
     * Sends the field's text, then Enter if asked, and always empties the field afterwards, even
     * when nothing was sent.
     */
    public static final void sendText(EditText campo, boolean withEnter) {
        String texto = campo.getText().toString();
        // Quita tildes y deja solo ASCII imprimible, que es lo que acepta el tablero.
        String normalized = Normalizer.normalize(texto, Normalizer.Form.NFD);
        // Example: "Ñandú café" decomposes into base letters plus combining marks, and this pass
        // strips the marks, giving "Nandu cafe"; any ñ or Ñ still left is mapped next.
        Pattern compile = Pattern.compile("\\p{M}+");
        String pattern = compile.matcher(normalized).replaceAll("");
        String replaced = StringsKt.replace(StringsKt.replace(pattern, 'ñ', 'n', false), 'Ñ', 'N', false);
        StringBuilder ascii = new StringBuilder();
        int length = replaced.length();
        // Only characters from space to '~' (codes 32 to 126) survive; tabs, line breaks and emoji
        // are dropped.
        for (int index = 0; index < length; ++index) {
            char ch = replaced.charAt(index);
            if (' ' <= ch && ch < 127) {
                ascii.append(ch);
            }
        }
        String sanitized = ascii.toString();
        // Input that sanitizes to nothing sends no TEXT command, though Enter may still be sent.
        if (sanitized.length() > 0) {
            BikeConnection.sendCommand("TEXT " + sanitized);
        }
        if (withEnter) {
            BikeConnection.sendCommand("KEYEV ENTER");
        }
        campo.setText("");
    }
}
