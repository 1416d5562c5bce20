package app.ui;

import android.view.View;
import android.widget.EditText;

import app.lambdas.IndexedThunk;
import com.fenvanor.dashride.connector.ConnectorSetupActivity;
import com.fenvanor.dashride.ui.RemoteControlActivity;
import kotlin.concurrent.ThreadsKt;

/**
 * Click listener that R8 shared between screens, chosen by kind. Kind 1 is the back button that
 * ViewBuilder.createScreen puts before a screen's title: it closes that screen. Kinds 4 and 5 are
 * RemoteControlActivity's "Enviar" (the field's text, without enter) and "Enviar detalle a soporte"
 * (the detail is gathered off the main thread, IndexedThunk 7). Kind 10 is ConnectorSetupActivity's
 * "Volver a vincular" button: it asks before the pairing is forgotten (RebindDialogListener).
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
            case 4:
                RemoteControlActivity.sendText((EditText) target, false);
                return;
            case 5:
                ThreadsKt.thread(true, false, null, null, -1, new IndexedThunk(7, target));
                return;
            case 10:
                ((ConnectorSetupActivity) target).showRebindDialog("¿Volver a vincular?",
                        "Se borra la vinculación con DashRide y repites solo el paso 3 (el código de 6 números). No pierdes la licencia.");
                return;
            default:
                return;
        }
    }
}
