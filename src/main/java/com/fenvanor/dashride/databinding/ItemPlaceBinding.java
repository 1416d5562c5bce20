/*
 * Binds one place row from item_place. inflate builds the row from R.layout.item_place, and bind
 * resolves its three text views by id, throwing if any of them is absent. inflate can take a
 * parent without attaching to it, so the row gets the parent's layout params while attachment
 * stays under the caller's control through attachToParent.
 */
package com.fenvanor.dashride.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenvanor.dashride.R;

/**
 * ViewBinding para {@code item_place.xml}: una fila de lugar.
 */
public final class ItemPlaceBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /** Subtítulo del lugar. */
    @NonNull
    public final TextView placeDetail;

    /** Distancia al lugar. */
    @NonNull
    public final TextView placeDistance;

    /** Nombre del lugar. */
    @NonNull
    public final TextView placeName;

    /**
     * Called only from bind, after all three lookups have returned non-null views.
     */
    private ItemPlaceBinding(@NonNull LinearLayout rootView, @NonNull TextView placeDetail,
            @NonNull TextView placeDistance, @NonNull TextView placeName) {
        this.rootView = rootView;
        this.placeDetail = placeDetail;
        this.placeDistance = placeDistance;
        this.placeName = placeName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPlaceBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout params declared on the row's root are not applied; use the
        // three-argument overload when those params matter.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPlaceBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent only supplies layout params here; attachment happens below, and only when
        // asked for.
        View root = inflater.inflate(R.layout.item_place, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPlaceBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.placeDetail;
            // Lookups run in the order detail, distance, name. If two views are missing, only the
            // first one in this order is reported.
            TextView placeDetail = ViewBindings.findChildViewById(rootView, id);
            if (placeDetail == null) {
                break missingId;
            }

            id = R.id.placeDistance;
            TextView placeDistance = ViewBindings.findChildViewById(rootView, id);
            if (placeDistance == null) {
                break missingId;
            }

            id = R.id.placeName;
            TextView placeName = ViewBindings.findChildViewById(rootView, id);
            if (placeName == null) {
                break missingId;
            }

            // The row's root must be a LinearLayout, or this cast throws ClassCastException.
            return new ItemPlaceBinding((LinearLayout) rootView, placeDetail, placeDistance, placeName);
        }
        // id still holds the failed lookup. For example, a missing placeDistance yields a message
        // ending in that id's package:type/entry resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
