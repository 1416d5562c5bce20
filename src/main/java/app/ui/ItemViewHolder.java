/*
 * RecyclerView holder that keeps a SettingsScreen binding; the binding's owner must be a
 * LinearLayout, or the cast throws ClassCastException.
 */
package app.ui;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.compat.SettingsScreen;

public final class ItemViewHolder extends RecyclerView.ViewHolder {

    public final SettingsScreen binding;

    public ItemViewHolder(SettingsScreen binding) {
        super((LinearLayout) binding.owner);
        this.binding = binding;
    }

}
