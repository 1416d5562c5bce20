/*
 * Binds the views of the activation layout. The inflate methods build the view tree from
 * R.layout.activity_activation and hand its root to bind. bind looks up each required child by id
 * and constructs a binding only once all eight are found. A caller that already has an inflated
 * tree can call bind directly. If any id is absent, bind throws before any binding exists, so a
 * returned object always has every field set.
 */
package com.fenvanor.dashride.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvanor.dashride.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

/**
 * ViewBinding para {@code activity_activation.xml} (pantalla de alta).
 *
 * <p>Cada view se obtiene por campo tipado.</p>
 */
public final class ActivityActivationBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, whose return type is narrowed to ScrollView so
     * callers get the concrete type without a cast.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final MaterialCheckBox acceptTerms;

    @NonNull
    public final MaterialButton btnActivate;

    @NonNull
    public final TextView error;

    @NonNull
    public final TextInputEditText inputName;

    @NonNull
    public final TextInputEditText inputToken;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TextView supportLink;

    @NonNull
    public final TextView termsLink;

    /**
     * Private so that instances come only from bind, which passes each argument only after its
     * lookup returned non-null.
     */
    private ActivityActivationBinding(@NonNull ScrollView rootView, @NonNull MaterialCheckBox acceptTerms,
            @NonNull MaterialButton btnActivate, @NonNull TextView error, @NonNull TextInputEditText inputName,
            @NonNull TextInputEditText inputToken, @NonNull ProgressBar progress, @NonNull TextView supportLink,
            @NonNull TextView termsLink) {
        this.rootView = rootView;
        this.acceptTerms = acceptTerms;
        this.btnActivate = btnActivate;
        this.error = error;
        this.inputName = inputName;
        this.inputToken = inputToken;
        this.progress = progress;
        this.supportLink = supportLink;
        this.termsLink = termsLink;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the layout params declared on the layout's root element are not
        // applied and the view is attached nowhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach. A given parent only supplies layout params
        // for the root, and attachment is done explicitly below, so the root passed to bind is
        // always the layout's own view and not the parent.
        View root = inflater.inflate(R.layout.activity_activation, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null, since addView is called on it
            // directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityActivationBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that, after a break, it still holds the id of the
        // lookup that failed and the exception can name it.
        int id;
        missingId: {
            id = R.id.acceptTerms;
            // findChildViewById is generic, so the result is cast to the declared type here; a
            // different widget under this id fails at this assignment. Lookups stop at the first
            // missing view, and later ids are never checked.
            MaterialCheckBox acceptTerms = ViewBindings.findChildViewById(rootView, id);
            if (acceptTerms == null) {
                break missingId;
            }

            id = R.id.btnActivate;
            MaterialButton btnActivate = ViewBindings.findChildViewById(rootView, id);
            if (btnActivate == null) {
                break missingId;
            }

            id = R.id.error;
            TextView error = ViewBindings.findChildViewById(rootView, id);
            if (error == null) {
                break missingId;
            }

            id = R.id.inputName;
            TextInputEditText inputName = ViewBindings.findChildViewById(rootView, id);
            if (inputName == null) {
                break missingId;
            }

            id = R.id.inputToken;
            TextInputEditText inputToken = ViewBindings.findChildViewById(rootView, id);
            if (inputToken == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.supportLink;
            TextView supportLink = ViewBindings.findChildViewById(rootView, id);
            if (supportLink == null) {
                break missingId;
            }

            id = R.id.termsLink;
            TextView termsLink = ViewBindings.findChildViewById(rootView, id);
            if (termsLink == null) {
                break missingId;
            }

            // The cast requires rootView to be a ScrollView; any other root type fails here with
            // ClassCastException, even after every lookup succeeded.
            return new ActivityActivationBinding((ScrollView) rootView, acceptTerms, btnActivate, error, inputName,
                    inputToken, progress, supportLink, termsLink);
        }
        // Reached only through a break. For example, if inputName is missing, id still equals
        // R.id.inputName, and the message ends with its resource name in getResourceName's
        // package:type/entry form.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
