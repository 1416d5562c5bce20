/*
 * Adapts a list of places for a recycler list, with each row showing a short name, the remaining
 * detail text and an optional distance. createHolder builds each row from one inflated layout
 * whose three text views are wrapped in a SettingsScreen binding. bindHolder fills them from
 * items, measuring distance from mirrorConfig when it is set. A click on a row goes through
 * ClickDispatcher with the bound place.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.compat.SettingsScreen;
import app.geocoding.GeoPoint;
import app.geocoding.Place;
import app.sidesheet.MapUtils;

import collections.NoItems;
import functions.UnaryFunction;
import recycler.BaseAdapter;
import recycler.BaseHolder;
import runtime.Checks;
import text.StringUtils;

import java.util.List;

public final class RideAdapter extends BaseAdapter {

    public final UnaryFunction onItemClick;
    /**
     * Starts as the empty NoItems list, so the adapter reports zero rows until a list is assigned.
     */
    public List<Place> items;
    /**
     * Reference point for row distances; while it is null, every row shows an empty distance.
     */
    public GeoPoint mirrorConfig;

    public RideAdapter(ItemClickHandler onItemClick) {
        this.onItemClick = onItemClick;
        this.items = NoItems.INSTANCE;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void bindHolder(BaseHolder holder, int i) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        Place place = this.items.get(i);
        SettingsScreen settingsScreen = itemViewHolder.binding;
        ((TextView) settingsScreen.environment).setText(StringUtils.substringBefore(place.name, ','));
        String obj = StringUtils.trimmed(StringUtils.detailOf(place.name)).toString();
        ((TextView) settingsScreen.state).setText(obj);
        GeoPoint latLng = this.mirrorConfig;
        // Distance is computed only when an origin is set; otherwise the null becomes an empty
        // string, so a recycled row never keeps an old distance.
        String formatDistance = latLng != null ? MapUtils.formatDistance(MapUtils.haversineDistance(latLng, place.latLng)) : null;
        if (formatDistance == null) {
            formatDistance = "";
        }
        ((TextView) settingsScreen.store).setText(formatDistance);
        ((LinearLayout) settingsScreen.owner).setOnClickListener(new ClickDispatcher(this, 2, place));
    }

    @Override
    public final BaseHolder createHolder(ViewGroup viewGroup) {
        Checks.checkParameter(viewGroup, "parent");
        // Inflated with attachToRoot false because the recycler attaches row views itself.
        View viewInflate = LayoutInflater.from(viewGroup.getContext()).inflate(2131492912, viewGroup, false);
        // i tracks the id currently being looked up, so the exception below names the first
        // missing view.
        int i = 2131296682;
        TextView textView = (TextView) MapUtils.findViewByIdRecursive(viewInflate, 2131296682);
        if (textView != null) {
            i = 2131296683;
            TextView textView2 = (TextView) MapUtils.findViewByIdRecursive(viewInflate, 2131296683);
            if (textView2 != null) {
                i = 2131296684;
                TextView textView3 = (TextView) MapUtils.findViewByIdRecursive(viewInflate, 2131296684);
                if (textView3 != null) {
                    // The layout root must be a LinearLayout; any other root type fails with
                    // ClassCastException.
                    LinearLayout linearLayout = (LinearLayout) viewInflate;
                    SettingsScreen settingsScreen = new SettingsScreen();
                    settingsScreen.owner = linearLayout;
                    settingsScreen.state = textView;
                    settingsScreen.store = textView2;
                    settingsScreen.environment = textView3;
                    return new ItemViewHolder(settingsScreen);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(viewInflate.getResources().getResourceName(i)));
    }
}
