/*
 * Lists recorded rides under two summary cards. Each onResume reloads every ride from
 * VehicleStore. addSummarySection then totals distance, moving time and ride count for rides
 * starting at or after the boundary that startOfPeriod computes, once for the current week and
 * once for the current month. After that it shows either an empty-state card or one card per ride
 * in load order, each opening its ride through a RideClickListener. Views come from a lazily built
 * ViewBuilder through uiFactory.
 */
package com.fenvanor.dashride.ui;

import app.ui.ActivityAction;
import app.ui.RideClickListener;
import app.ui.ViewBuilder;

import androidx.core.content.ContextCompat;

import kotlin.text.StringsKt;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Formats;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.trip.Ride;
import app.trip.VehicleStore;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

/**
 * List of recorded rides with weekly and monthly totals; tapping one opens its route on the map.
 */
public final class RidesActivity extends AppCompatActivity {
    public static final int STABILITY;
    /**
     * The ViewBuilder is created on the first uiFactory call and reused afterwards.
     */
    public final Lazy viewBuilderLazy;

    static {
        STABILITY = 0;
    }

    public RidesActivity() {
        ActivityAction initializer = new ActivityAction(3, this);
        viewBuilderLazy = LazyKt.lazy(initializer);
    }

    /** Epoch millis for the start of the current week (Monday) or month. */
    public static final long startOfPeriod(int gravity) {
        // Starts from the current instant in the default time zone.
        Calendar c = Calendar.getInstance();

        // Only 3 selects the week. Any other value, such as the 2 passed for the month, sets the
        // first day of the current month.
        if (Integer.valueOf(3).equals(gravity)) {
            // With Monday as the week's first day, setting Monday moves back within the current
            // week: on a Sunday the result is the Monday six days earlier.
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else {
            c.set(5, 1);
        }

        // Fields 11 to 14 are Calendar's hour of day, minute, second and millisecond. Each modulo
        // evaluates to 0, so the result is midnight at the period start.
        c.set(11, 0 % 24);
        c.set(12, 0 % 60);
        c.set(13, 0 % 60);
        c.set(14, 0 % 1000);
        return c.getTimeInMillis();
    }

    /**
     * Applies only a lower bound, so any ride whose id is at or after from counts, even one past
     * the period's end.
     */
    public static final void addSummarySection(List<Ride> allRides, RidesActivity self, LinearLayout content, String label, long from) {
        List<Ride> period = new ArrayList<>();

        for (Ride r : allRides) {
            if (r.id >= from) {
                period.add(r);
            }
        }

        ViewGroup card = self.uiFactory().createCard();
        card.addView(self.uiFactory().createLabel(label));

        ViewBuilder factory = self.uiFactory();
        Locale distanceLocale = ViewBuilder.locale;
        double sumKm = 0.0;

        for (Ride ride : period) {
            sumKm += (double) ride.km;
        }

        // The double sum is narrowed to float and formatted with no decimals.
        String kmText = Formats.formatDecimal((float) sumKm, 0);
        Pair kmPair = new Pair("Km", kmText);
        Locale durationLocale = ViewBuilder.locale;
        long totalMovingTime = 0;

        for (Ride ride : period) {
            totalMovingTime += ride.movingSeconds;
        }

        Pair[] stats = new Pair[3];
        stats[0] = kmPair;
        stats[1] = new Pair("En la moto", Formats.formatDuration(totalMovingTime));
        stats[2] = new Pair("Viajes", String.valueOf(period.size()));
        card.addView(factory.createStatsRow(stats));

        content.addView(card);
    }

    @Override
    public final void onResume() {
        // Rebuilding on each resume reloads the rides, so rides recorded or renamed since the last
        // visit appear.
        super.onResume();
        LinearLayout screen = uiFactory().createScreen("Recorridos", "Se graban solos mientras la moto está conectada a DashRide.");

        VehicleStore store = VehicleStore.INSTANCE;
        List<Ride> allRides = store.loadTripRecords(this);
        // The summaries are added even with no rides, and then they show zero km, zero time and 0
        // rides.
        addSummarySection(allRides, this, screen, "Esta semana", startOfPeriod(3));
        addSummarySection(allRides, this, screen, "Este mes", startOfPeriod(2));
        if (allRides.isEmpty()) {
            ViewGroup emptyCard = uiFactory().createCard();
            emptyCard.addView(uiFactory().createTitleView("Todavía no hay recorridos. Conecta la moto y sal a rodar: el viaje se guarda solo cuando la apagas."));
            screen.addView(emptyCard);
        } else {
            ViewBuilder builder = uiFactory();
            TextView textView = new TextView(builder.activity, null, 0, 2131951971);
            textView.setText("Viajes");
            screen.addView(textView);
            for (final Ride ride : allRides) {

                LinearLayout rideCard = uiFactory().createCard();
                ViewBuilder dateBuilder = uiFactory();
                Locale displayLocale = ViewBuilder.locale;
                String fmt = "EEE d MMM yyyy, h:mm a";
                rideCard.addView(dateBuilder.createLabel(Formats.formatDate(ride.id, fmt)));
                String title = ride.name;
                // A title line is added only when the title is not blank.
                if (!StringsKt.isBlank(title)) {
                    TextView titleView = uiFactory().createTitleView(title);
                    titleView.setTextSize(17.0f);
                    titleView.setPadding(0, uiFactory().dp(4), 0, 0);
                    rideCard.addView(titleView);
                }
                ViewBuilder statsBuilder = uiFactory();
                Pair[] stats = new Pair[3];
                stats[0] = new Pair("Distancia", Formats.formatDecimal(ride.km, 1) + " km");
                stats[1] = new Pair(
                        "Duración",
                        Formats.formatDuration((ride.end - ride.id) / 1000));
                // The int cast truncates the top speed.
                stats[2] = new Pair("Máx", ((int) ride.vmax) + " km/h");
                rideCard.addView(statsBuilder.createStatsRow(stats));
                rideCard.setClickable(true);
                // Each listener captures the ride of its own iteration.
                rideCard.setOnClickListener(new RideClickListener(this, 3, ride));
                screen.addView(rideCard);
            }
            TextView hint = uiFactory().createCaption("Toca un viaje para ver la ruta en el mapa.");
            hint.setPadding(uiFactory().dp(6), uiFactory().dp(10), 0, 0);
            hint.setTextColor(ContextCompat.getColor(uiFactory().activity, 2131034876));
            screen.addView(hint);
        }
    }

    public final ViewBuilder uiFactory() {
        return (ViewBuilder) this.viewBuilderLazy.getValue();
    }

}
