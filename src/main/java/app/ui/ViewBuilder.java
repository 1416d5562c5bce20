/*
 * Builds screen views in code for one activity, converting dp to pixels with the display density
 * captured at construction. Small builders return styled text views, cards, buttons and stats
 * rows. createScreen sets up a scrollable page with a back button and a title and returns its
 * inner column, to which callers add those pieces.
 */
package app.ui;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

/**
 * Construye a mano las vistas de las pantallas: tarjetas, botones, títulos y valores.
 */
public final class ViewBuilder {

    /**
     * A shared es-CO locale, also read by other classes such as FuelLongClickListener.
     */
    public static final Locale locale = new Locale("es", "CO");
    public final Activity activity;
    public final float density;

    public ViewBuilder(Activity activity) {
        this.activity = activity;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(16) gives 44 and dp(5) gives 13, since
     * 13.75 is cut down.
     */
    public final int dp(int dp) {
        return (int) (((float) dp) * this.density);
    }

    /**
     * The text builders differ only in the style resource passed as the fourth constructor
     * argument, and the text is set afterwards.
     */
    public final TextView createTitleView(String t) {
        TextView view = new TextView(this.activity, null, 0, 2131951903);
        view.setText(t);
        return view;
    }

    public final TextView createValueText(String t, float sp, int r) {
        Activity activity = this.activity;
        TextView view = new TextView(activity, null, 0, 2131951917);
        view.setText(t);
        view.setTextSize(sp);
        // r is a color resource id resolved against the activity with ContextCompat; sp is applied
        // as the text size.
        view.setTextColor(androidx.core.content.ContextCompat.getColor(activity, r));
        return view;
    }

    public final LinearLayout createCard() {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundResource(2131165325);
        linearLayout.setPadding(dp(16), dp(14), dp(16), dp(14));
        // Full width (-1) and wrap-content height (-2), with a 12dp margin above each card.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(12);
        linearLayout.setLayoutParams(params);
        return linearLayout;
    }

    public final TextView createLabel(String t) {
        TextView view = new TextView(this.activity, null, 0, 2131951913);
        view.setText(t);
        return view;
    }

    public final TextView createCaption(String t) {
        TextView view = new TextView(this.activity, null, 0, 2131951904);
        view.setText(t);
        return view;
    }

    public final MaterialButton createButton(String t, boolean primary, kotlin.jvm.functions.Function0 task) {
        MaterialButton materialButton = new MaterialButton(
                this.activity, null, primary ? 2130903823 : 2130903824);
        materialButton.setText(t);
        materialButton.setOnClickListener(new ClickDispatchListener(task, 1));
        // Buttons span the full width at a fixed 56dp height with a 12dp top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(56));
        params.topMargin = dp(12);
        materialButton.setLayoutParams(params);
        return materialButton;
    }

    /**
     * Each pair must hold two Strings, label first and value second, or the casts throw; an empty
     * argument list gives an empty row.
     */
    public final LinearLayout createStatsRow(kotlin.Pair... statsArr) {
        Activity activity = this.activity;
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(0);
        for (kotlin.Pair stats : statsArr) {
            String label = (String) stats.getFirst();
            String value = (String) stats.getSecond();
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(1);
            column.addView(createLabel(label));
            TextView valueView = createValueText(value, 20.0f, 2131034907);
            valueView.setPadding(0, dp(4), 0, 0);
            column.addView(valueView);
            // Zero width with a weight of 1 splits the row equally, so three pairs get a third
            // each.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
            params.topMargin = dp(10);
            linearLayout.addView(column, params);
        }
        return linearLayout;
    }

    public final LinearLayout createScreen(String title, String caption) {
        Activity activity = this.activity;
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(1);
        linearLayout.setPadding(dp(16), dp(12), dp(16), dp(28));
        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(0);
        // Gravity 16 is CENTER_VERTICAL, which lines the back button up with the title.
        header.setGravity(16);
        MaterialButton materialButton = new MaterialButton(
                activity, null, 2130903853);
        materialButton.setIcon(androidx.appcompat.content.res.AppCompatResources.getDrawable(activity, 2131165341));
        materialButton.setContentDescription("Volver");
        // The back button's click goes to a ClickRouter built with 1 and this builder.
        materialButton.setOnClickListener(new ClickRouter(1, this));
        header.addView(materialButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView titleView = new TextView(activity, null, 0, 2131952375);
        titleView.setText(title);
        titleView.setTextSize(26.0f);
        titleView.setPadding(dp(6), 0, 0, 0);
        header.addView(titleView);
        linearLayout.addView(header);
        // A null caption skips the caption line entirely.
        if (caption != null) {
            TextView captionView = createCaption(caption);
            captionView.setPadding(dp(4), dp(4), 0, 0);
            linearLayout.addView(captionView);
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        scrollView.setBackgroundResource(2131165329);
        scrollView.addView(linearLayout);
        // setContentView replaces whatever the activity showed before. The returned column sits
        // inside the ScrollView, so views added to it scroll.
        activity.setContentView(scrollView);
        return linearLayout;
    }
}
