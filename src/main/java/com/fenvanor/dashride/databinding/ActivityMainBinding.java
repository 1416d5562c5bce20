/*
 * Binds the main layout, which holds a bottom navigation view and four included screens. inflate
 * builds the tree from R.layout.activity_main and passes it to bind. bind finds each include by id
 * and then delegates to that screen's own binding class, so one call resolves the whole nested
 * tree. The nested bindings are built in the order dash, drive, live, settings, and
 * ActivityMainBinding is constructed only after all of them succeed.
 */
package com.fenvanor.dashride.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvanor.dashride.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * ViewBinding para {@code activity_main.xml}.
 *
 * <p>Agrupa los cuatro screen-includes (dash / drive / live / settings) en un solo binding;
 * cada view se obtiene por campo tipado.</p>
 */
public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BottomNavigationView bottomNav;

    @NonNull
    public final ScreenDashBinding dash;

    @NonNull
    public final ScreenDriveBinding drive;

    @NonNull
    public final ScreenLiveBinding live;

    @NonNull
    public final ScreenSettingsBinding settings;

    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull BottomNavigationView bottomNav,
            @NonNull ScreenDashBinding dash, @NonNull ScreenDriveBinding drive,
            @NonNull ScreenLiveBinding live, @NonNull ScreenSettingsBinding settings) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.dash = dash;
        this.drive = drive;
        this.live = live;
        this.settings = settings;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attachment is never left to the inflater, so this method alone decides it and always
        // binds the layout's root view.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }

            id = R.id.dash;
            // The include is first located as a plain View by the id it carries in activity_main.
            // The view found here becomes the root handed to the screen's binding.
            View dashView = ViewBindings.findChildViewById(rootView, id);
            if (dashView == null) {
                break missingId;
            }
            // ScreenDashBinding.bind checks the screen's own children and casts this view to
            // ScrollView. A missing child inside the dash screen therefore throws from that call
            // with that child's id, not through this method's message.
            ScreenDashBinding dash = ScreenDashBinding.bind(dashView);

            id = R.id.drive;
            View driveView = ViewBindings.findChildViewById(rootView, id);
            if (driveView == null) {
                break missingId;
            }
            ScreenDriveBinding drive = ScreenDriveBinding.bind(driveView);

            id = R.id.live;
            View liveView = ViewBindings.findChildViewById(rootView, id);
            if (liveView == null) {
                break missingId;
            }
            ScreenLiveBinding live = ScreenLiveBinding.bind(liveView);

            id = R.id.settings;
            View settingsView = ViewBindings.findChildViewById(rootView, id);
            if (settingsView == null) {
                break missingId;
            }
            ScreenSettingsBinding settings = ScreenSettingsBinding.bind(settingsView);

            // The cast requires the main layout's root to be a LinearLayout.
            return new ActivityMainBinding((LinearLayout) rootView, bottomNav, dash, drive, live, settings);
        }
        // Only bottomNav and the include ids are reported from here. For example, a missing live
        // include leaves id at R.id.live, and the dash and drive bindings already built are
        // dropped with the exception.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
