/*
 * Handles taps on the activation screen, choosing what to do from the action code fixed at
 * construction: 0 submits a name and token, 1 starts a free trial with a name only, 2 shows the
 * terms, and any other value opens a support chat. Both submit paths read fields from the
 * activity's form binding, validate them, switch the form into a busy state and then launch a
 * coroutine in the activity's lifecycle scope that does the work. The binding must be set before a
 * tap reaches code that reads it, or an uninitialised-property exception is thrown.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvanor.dashride.ui.ActivationActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import app.ui2.FormBinding;
import app.download.AppUpdater;
import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.LifecycleOwnerKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ActivationClickListener implements View.OnClickListener {
    /**
     * Selects the branch taken in onClick; every value other than 0, 1 and 2 falls through to the
     * support-chat branch.
     */
    public final int action;
    public final ActivationActivity activity;

    public ActivationClickListener(ActivationActivity activationActivity, int action) {
        this.action = action;
        this.activity = activationActivity;
    }

    @Override
    public final void onClick(View view) {
        ActivationActivity activationActivity = this.activity;
        switch (this.action) {
            case 0:
                int state = ActivationActivity.STATE_IDLE;
                Intrinsics.checkNotNullParameter(activationActivity, "this$0");
                FormBinding nameForm = activationActivity.binding;
                if (nameForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                Editable nameText = ((TextInputEditText) nameForm.secondSection).getText();
                // Trimming happens before the length check, so padding does not count: "  A  "
                // becomes "A", length 1, and is rejected below. A null Editable is read as an
                // empty string.
                String name = StringsKt.trim(nameText != null ? nameText.toString() : "").toString();
                FormBinding tokenForm = activationActivity.binding;
                if (tokenForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                Editable tokenText = ((TextInputEditText) tokenForm.thirdSection).getText();
                String token = StringsKt.trim(tokenText != null ? tokenText.toString() : "").toString();
                // Checks stop at the first failure and show a single message. The name needs at
                // least two characters after trimming, and the token must not be empty.
                if (name.length() < 2) {
                    activationActivity.showMessage("Escribe tu nombre");
                    return;
                }
                if (token.length() == 0) {
                    activationActivity.showMessage("Escribe tu token");
                    return;
                }
                FormBinding termsForm = activationActivity.binding;
                if (termsForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                // The checkbox is checked only after both text fields pass, so a user with a short
                // name sees the name message first even if the box is unchecked.
                if (!((MaterialCheckBox) termsForm.container).isChecked()) {
                    activationActivity.showMessage("Debes aceptar los Términos y la Política de privacidad");
                    return;
                }
                // Busy state: disable the submit button so repeated taps cannot launch overlapping
                // requests, show the progress bar (0 is View.VISIBLE) and hide the message label
                // (8 is View.GONE).
                FormBinding buttonForm = activationActivity.binding;
                if (buttonForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                ((MaterialButton) buttonForm.navBar).setEnabled(false);
                FormBinding progressForm = activationActivity.binding;
                if (progressForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                ((ProgressBar) progressForm.fourthSection).setVisibility(0);
                FormBinding messageForm = activationActivity.binding;
                if (messageForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                messageForm.label.setVisibility(8);
                // The trimmed name and token are captured by the coroutine, which runs in the
                // activity's lifecycle scope and so is cancelled with it; onClick returns without
                // waiting.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activationActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> ActivationCoroutineKt.activate(activationActivity, name, token, continuation));
                return;
            case 1:
                int trialState = ActivationActivity.STATE_IDLE;
                Intrinsics.checkNotNullParameter(activationActivity, "this$0");
                FormBinding trialNameForm = activationActivity.binding;
                if (trialNameForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                Editable trialNameText = ((TextInputEditText) trialNameForm.secondSection).getText();
                String trialName = StringsKt.trim(trialNameText != null ? trialNameText.toString() : "").toString();
                // The trial path needs only the name, with the same two-character minimum after
                // trimming but its own message.
                if (trialName.length() < 2) {
                    activationActivity.showMessage("Escribe tu nombre para la prueba gratis");
                    return;
                }
                FormBinding trialTermsForm = activationActivity.binding;
                if (trialTermsForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                if (!((MaterialCheckBox) trialTermsForm.container).isChecked()) {
                    activationActivity.showMessage("Debes aceptar los Términos y la Política de privacidad");
                    return;
                }
                // Same busy state as the submit path, except that actionPanel is disabled instead
                // of navBar.
                FormBinding trialButtonForm = activationActivity.binding;
                if (trialButtonForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                ((MaterialButton) trialButtonForm.actionPanel).setEnabled(false);
                FormBinding trialProgressForm = activationActivity.binding;
                if (trialProgressForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                ((ProgressBar) trialProgressForm.fourthSection).setVisibility(0);
                FormBinding trialMessageForm = activationActivity.binding;
                if (trialMessageForm == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("b");
                    throw null;
                }
                trialMessageForm.label.setVisibility(8);
                // Each tap creates a new LicenseActivation2 with the activity and trimmed name and
                // runs execute with the coroutine's continuation.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activationActivity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new LicenseActivation2(activationActivity, trialName).execute(continuation));
                return;
            case 2:
                int termsState = ActivationActivity.STATE_IDLE;
                Intrinsics.checkNotNullParameter(activationActivity, "this$0");
                AppUpdater.showTerms(activationActivity);
                return;
            default:
                int contactState = ActivationActivity.STATE_IDLE;
                Intrinsics.checkNotNullParameter(activationActivity, "this$0");
                // Opens a prefilled chat link with a view intent; if starting it throws, for
                // instance when no app can handle the link, a toast shows the contact number
                // instead, so the tap does not crash the screen.
                try {
                    activationActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://wa.me/575550000000?text=Hola%2C%20necesito%20ayuda%20con%20DashRide")).addFlags(268435456));
                    return;
                } catch (Exception e) {
                    Toast.makeText(activationActivity, "Escríbenos por WhatsApp al 555 000 0000", 1).show();
                    return;
                }
        }
    }
}
