/*
 * Binds the DASH tab layout. inflate builds the tree from R.layout.screen_dash, and bind resolves
 * twenty-one child views by id in a fixed order before constructing the binding.
 * ActivityMainBinding also calls bind directly with the view of its dash include, so this class
 * serves both standalone inflation and the nested case. The binding is all-or-nothing: one missing
 * id throws, and no partial object is ever returned.
 */
package com.fenvanor.dashride.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvanor.dashride.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

/**
 * ViewBinding para {@code screen_dash.xml}: la pestaña DASH.
 */
public final class ScreenDashBinding implements ViewBinding {
    /**
     * Typed ScrollView, so any view passed to bind, including the dash include from the main
     * layout, must be a ScrollView.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView bikeName;

    @NonNull
    public final MaterialButton btMirrorFill;

    @NonNull
    public final MaterialButton btMirrorFit;

    @NonNull
    public final MaterialButton btMirrorStretch;

    @NonNull
    public final MaterialButton btZoom100;

    @NonNull
    public final MaterialButton btZoom125;

    @NonNull
    public final MaterialButton btZoom150;

    @NonNull
    public final MaterialButton btZoom175;

    @NonNull
    public final MaterialButton btnConnect;

    @NonNull
    public final MaterialButton btnMirror;

    @NonNull
    public final MaterialButton btnScan;

    @NonNull
    public final MaterialButton btnTestNotif;

    @NonNull
    public final TextView connStatus;

    @NonNull
    public final TextView liveBadge;

    @NonNull
    public final TextView message;

    @NonNull
    public final TextView mirrorBadge;

    @NonNull
    public final ImageView preview;

    /**
     * Typed as plain View rather than a widget subclass, so only View methods such as
     * setBackground or setVisibility are available on it without a cast.
     */
    @NonNull
    public final View statusDot;

    @NonNull
    public final MaterialSwitch swMap;

    /**
     * The toggle groups and the buttons are bound as independent references; nothing in this class
     * ties a button to a group.
     */
    @NonNull
    public final MaterialButtonToggleGroup tgMirrorFit;

    @NonNull
    public final MaterialButtonToggleGroup tgMirrorZoom;

    /**
     * The parameters follow the same order as bind's lookups and the fields. With many
     * MaterialButton parameters in a row, swapping two would still compile and bind the wrong
     * view, so keep the order matched when editing.
     */
    private ScreenDashBinding(@NonNull ScrollView rootView, @NonNull TextView bikeName,
            @NonNull MaterialButton btMirrorFill, @NonNull MaterialButton btMirrorFit,
            @NonNull MaterialButton btMirrorStretch, @NonNull MaterialButton btZoom100,
            @NonNull MaterialButton btZoom125, @NonNull MaterialButton btZoom150,
            @NonNull MaterialButton btZoom175, @NonNull MaterialButton btnConnect,
            @NonNull MaterialButton btnMirror, @NonNull MaterialButton btnScan,
            @NonNull MaterialButton btnTestNotif, @NonNull TextView connStatus,
            @NonNull TextView liveBadge, @NonNull TextView message, @NonNull TextView mirrorBadge,
            @NonNull ImageView preview, @NonNull View statusDot, @NonNull MaterialSwitch swMap,
            @NonNull MaterialButtonToggleGroup tgMirrorFit, @NonNull MaterialButtonToggleGroup tgMirrorZoom) {
        this.rootView = rootView;
        this.bikeName = bikeName;
        this.btMirrorFill = btMirrorFill;
        this.btMirrorFit = btMirrorFit;
        this.btMirrorStretch = btMirrorStretch;
        this.btZoom100 = btZoom100;
        this.btZoom125 = btZoom125;
        this.btZoom150 = btZoom150;
        this.btZoom175 = btZoom175;
        this.btnConnect = btnConnect;
        this.btnMirror = btnMirror;
        this.btnScan = btnScan;
        this.btnTestNotif = btnTestNotif;
        this.connStatus = connStatus;
        this.liveBadge = liveBadge;
        this.message = message;
        this.mirrorBadge = mirrorBadge;
        this.preview = preview;
        this.statusDot = statusDot;
        this.swMap = swMap;
        this.tgMirrorFit = tgMirrorFit;
        this.tgMirrorZoom = tgMirrorZoom;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScreenDashBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, the layout params declared on the ScrollView root are not applied and
        // the view is attached nowhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScreenDashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches. The parent only supplies layout params, and the returned
        // binding always wraps the layout's root rather than the parent.
        View root = inflater.inflate(R.layout.screen_dash, parent, false);
        if (attachToParent) {
            // When attachToParent is true, parent must be non-null, because addView is called on
            // it directly.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScreenDashBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so the value survives a break and can name the failed
        // lookup in the exception.
        int id;
        missingId: {
            id = R.id.bikeName;
            // Each step assigns id before searching, so id always names the most recent lookup; on
            // a failure that is exactly the missing view.
            TextView bikeName = ViewBindings.findChildViewById(rootView, id);
            if (bikeName == null) {
                break missingId;
            }

            id = R.id.btMirrorFill;
            // Each generic lookup is cast to the declared type at assignment, so a widget of
            // another type under this id throws ClassCastException here, not a missing-view error.
            MaterialButton btMirrorFill = ViewBindings.findChildViewById(rootView, id);
            if (btMirrorFill == null) {
                break missingId;
            }

            id = R.id.btMirrorFit;
            MaterialButton btMirrorFit = ViewBindings.findChildViewById(rootView, id);
            if (btMirrorFit == null) {
                break missingId;
            }

            id = R.id.btMirrorStretch;
            MaterialButton btMirrorStretch = ViewBindings.findChildViewById(rootView, id);
            if (btMirrorStretch == null) {
                break missingId;
            }

            id = R.id.btZoom100;
            MaterialButton btZoom100 = ViewBindings.findChildViewById(rootView, id);
            if (btZoom100 == null) {
                break missingId;
            }

            id = R.id.btZoom125;
            MaterialButton btZoom125 = ViewBindings.findChildViewById(rootView, id);
            if (btZoom125 == null) {
                break missingId;
            }

            id = R.id.btZoom150;
            MaterialButton btZoom150 = ViewBindings.findChildViewById(rootView, id);
            if (btZoom150 == null) {
                break missingId;
            }

            id = R.id.btZoom175;
            MaterialButton btZoom175 = ViewBindings.findChildViewById(rootView, id);
            if (btZoom175 == null) {
                break missingId;
            }

            // The ids are looked up exactly as written, with the bt prefix above and the btn
            // prefix from here on, and must match the layout's ids character for character.
            id = R.id.btnConnect;
            MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.btnMirror;
            MaterialButton btnMirror = ViewBindings.findChildViewById(rootView, id);
            if (btnMirror == null) {
                break missingId;
            }

            id = R.id.btnScan;
            MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
            if (btnScan == null) {
                break missingId;
            }

            id = R.id.btnTestNotif;
            MaterialButton btnTestNotif = ViewBindings.findChildViewById(rootView, id);
            if (btnTestNotif == null) {
                break missingId;
            }

            id = R.id.connStatus;
            TextView connStatus = ViewBindings.findChildViewById(rootView, id);
            if (connStatus == null) {
                break missingId;
            }

            id = R.id.liveBadge;
            TextView liveBadge = ViewBindings.findChildViewById(rootView, id);
            if (liveBadge == null) {
                break missingId;
            }

            id = R.id.message;
            TextView message = ViewBindings.findChildViewById(rootView, id);
            if (message == null) {
                break missingId;
            }

            id = R.id.mirrorBadge;
            TextView mirrorBadge = ViewBindings.findChildViewById(rootView, id);
            if (mirrorBadge == null) {
                break missingId;
            }

            id = R.id.preview;
            ImageView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.statusDot;
            // Found as a plain View, so any widget type under this id passes the lookup.
            View statusDot = ViewBindings.findChildViewById(rootView, id);
            if (statusDot == null) {
                break missingId;
            }

            id = R.id.swMap;
            MaterialSwitch swMap = ViewBindings.findChildViewById(rootView, id);
            if (swMap == null) {
                break missingId;
            }

            id = R.id.tgMirrorFit;
            // The layout must place a MaterialButtonToggleGroup under this id, or the assignment
            // fails on the cast.
            MaterialButtonToggleGroup tgMirrorFit = ViewBindings.findChildViewById(rootView, id);
            if (tgMirrorFit == null) {
                break missingId;
            }

            id = R.id.tgMirrorZoom;
            MaterialButtonToggleGroup tgMirrorZoom = ViewBindings.findChildViewById(rootView, id);
            if (tgMirrorZoom == null) {
                break missingId;
            }

            // Reached only after all twenty-one lookups succeed. The cast then requires the root
            // to be a ScrollView.
            return new ScreenDashBinding((ScrollView) rootView, bikeName, btMirrorFill, btMirrorFit, btMirrorStretch,
                    btZoom100, btZoom125, btZoom150, btZoom175, btnConnect, btnMirror, btnScan, btnTestNotif,
                    connStatus, liveBadge, message, mirrorBadge, preview, statusDot, swMap, tgMirrorFit, tgMirrorZoom);
        }
        // For example, if bikeName through btnMirror all exist but btnScan is missing, the break
        // leaves id at R.id.btnScan and the later lookups never run. The message then reads
        // "Missing required view with ID: " followed by that id's package:type/entry resource
        // name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
