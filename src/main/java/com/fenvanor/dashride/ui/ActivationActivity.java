/*
 * Activation screen that builds its form, wires four click handlers and shows an optional message
 * from the "msg" extra. onCreate fills the binding field that showMessage and the handlers read,
 * so showMessage must only run after onCreate has set it. UpdatePrompt's check runs on each
 * creation. onResume starts an update held in AppUpdater.pendingUpdate once the app may install
 * packages.
 */
package com.fenvanor.dashride.ui;

import app.ui.ActivationClickListener;

import app.ui.UpdatePrompt;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import androidx.viewbinding.ViewBindings;

import androidx.appcompat.app.AppCompatActivity;

import app.download.AppUpdater;
import app.download.UpdateInfo;

import app.ui2.FormBinding;

public final class ActivationActivity extends AppCompatActivity {
    public static final int STATE_IDLE = 0;
    /**
     * Set once in onCreate. Any read through the null checks below before then throws
     * UninitializedPropertyAccessException naming "b".
     */
    public FormBinding binding;

    /** Starts the activation screen. */
    public static void open(Context ctx) {
        open(ctx, null);
    }

    /**
     * Starts the activation screen with message shown (the "msg" extra that onCreate reads). From a
     * context that is not an Activity it starts in a new task.
     */
    public static void open(Context ctx, String message) {
        Intent intent = new Intent(ctx, ActivationActivity.class);
        if (message != null) {
            intent.putExtra("msg", message);
        }
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent. Each lookup below first stores its ID in i, so that a failed
        // lookup can name the view.
        View inflate = getLayoutInflater().inflate(2131492892, null, false);
        // Lookups run in order and stop at the first missing view. If the second MaterialButton is
        // absent, for example, i holds 2131296405 and the exception names that resource.
        int i = 2131296272;
        MaterialCheckBox materialCheckBox = (MaterialCheckBox) ViewBindings.findChildViewById(inflate, 2131296272);
        if (materialCheckBox != null) {
            i = 2131296388;
            MaterialButton materialButton = (MaterialButton) ViewBindings.findChildViewById(inflate, 2131296388);
            if (materialButton != null) {
                i = 2131296405;
                MaterialButton materialButton2 = (MaterialButton) ViewBindings.findChildViewById(inflate, 2131296405);
                if (materialButton2 != null) {
                    i = 2131296483;
                    TextView textView = (TextView) ViewBindings.findChildViewById(inflate, 2131296483);
                    if (textView != null) {
                        i = 2131296532;
                        TextInputEditText textInputEditText = (TextInputEditText) ViewBindings.findChildViewById(inflate, 2131296532);
                        if (textInputEditText != null) {
                            i = 2131296533;
                            TextInputEditText textInputEditText2 = (TextInputEditText) ViewBindings.findChildViewById(inflate, 2131296533);
                            if (textInputEditText2 != null) {
                                i = 2131296697;
                                ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(inflate, 2131296697);
                                if (progressBar != null) {
                                    i = 2131296801;
                                    TextView textView2 = (TextView) ViewBindings.findChildViewById(inflate, 2131296801);
                                    if (textView2 != null) {
                                        i = 2131296833;
                                        TextView textView3 = (TextView) ViewBindings.findChildViewById(inflate, 2131296833);
                                        if (textView3 != null) {
                                            // The root is the inflated ScrollView, and the nine
                                            // children are passed in lookup order.
                                            this.binding = new FormBinding((ScrollView) inflate, materialCheckBox, materialButton, materialButton2, textView, textInputEditText, textInputEditText2, progressBar, textView2, textView3);
                                            setContentView(inflate);
                                            // The message is shown only after the binding is set,
                                            // because showMessage reads it and would throw
                                            // otherwise.
                                            String extra = getIntent().getStringExtra("msg");
                                            if (extra != null) {
                                                showMessage(extra);
                                            }
                                            // Each of navBar, actionPanel, firstSection and
                                            // overlay gets its own ActivationClickListener bound
                                            // to this activity; the four differ only in the index
                                            // passed, from 0 to 3.
                                            FormBinding b = this.binding;
                                            if (b == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("b");
                                                throw null;
                                            }
                                            ((MaterialButton) b.navBar).setOnClickListener(new ActivationClickListener(this, 0));
                                            FormBinding b2 = this.binding;
                                            if (b2 == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("b");
                                                throw null;
                                            }
                                            ((MaterialButton) b2.actionPanel).setOnClickListener(new ActivationClickListener(this, 1));
                                            // The update check runs every time the activity is
                                            // created, in the middle of the listener setup.
                                            new UpdatePrompt(this).check();
                                            FormBinding b3 = this.binding;
                                            if (b3 == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("b");
                                                throw null;
                                            }
                                            ((TextView) b3.firstSection).setOnClickListener(new ActivationClickListener(this, 2));
                                            FormBinding b4 = this.binding;
                                            if (b4 == null) {
                                                Intrinsics.throwUninitializedPropertyAccessException("b");
                                                throw null;
                                            }
                                            ((TextView) b4.overlay).setOnClickListener(new ActivationClickListener(this, 3));
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the ID left in i into
        // its resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(inflate.getResources().getResourceName(i)));
    }

    @Override
    public final void onResume() {
        super.onResume();
        // resume a pending update once installing packages is allowed
        UpdateInfo pending = AppUpdater.pendingUpdate;
        // Without install permission the pending update is kept, so a later resume tries again.
        if (pending != null && getPackageManager().canRequestPackageInstalls()) {
            // Cleared before starting, so a second resume cannot start the same download again.
            AppUpdater.pendingUpdate = null;
            AppUpdater.startDownload(this, pending);
        }
    }

    /**
     * Writes msg into the label and then shows the label. Each step checks the binding and throws
     * if onCreate has not set it.
     */
    public final void showMessage(String msg) {
        FormBinding b = this.binding;
        if (b == null) {
            Intrinsics.throwUninitializedPropertyAccessException("b");
            throw null;
        }
        b.label.setText(msg);
        FormBinding b2 = this.binding;
        if (b2 != null) {
            b2.label.setVisibility(0);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("b");
            throw null;
        }
    }
}
