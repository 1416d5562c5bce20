package com.fenvanor.dashride.ui;

import app.ui.ActivityAction;
import app.ui.ClickDispatcher;
import app.ui.ViewBuilder;

import D.b_2;

import R1.i;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Formats;

import g.k_2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.trip.Ride;
import app.trip.VehicleStore;

import v1.c_2;
import v1.f_2;

/**
 * List of recorded rides with weekly and monthly totals; tapping one opens its route on the map.
 */
public final class RidesActivity extends k_2 {
    public static final int STABILITY;
    public final f_2 viewBuilderLazy;

    static {
        STABILITY = 0;
    }

    public RidesActivity() {
        ActivityAction initializer = new ActivityAction(3, this);
        viewBuilderLazy = new f_2(initializer);
    }

    /** Epoch millis for the start of the current week (Monday) or month. */
    public static final long startOfPeriod(int gravity) {
        Calendar c = Calendar.getInstance();

        // The gravity value 3 selects the week; any other value selects the month.
        if (Integer.valueOf(3).equals(gravity)) {
            // With Monday as the first day, setting DAY_OF_WEEK to Monday stays within the current
            // Monday-based week, so a Sunday maps back six days rather than forward one.
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        } else {
            // Field 5 is DAY_OF_MONTH, so this moves to the 1st.
            c.set(5, 1);
        }

        // Fields 11 through 14 are hour of day, minute, second and millisecond; zeroing them gives
        // midnight at the period start.
        c.set(11, 0 % 24);
        c.set(12, 0 % 60);
        c.set(13, 0 % 60);
        c.set(14, 0 % 1000);
        return c.getTimeInMillis();
    }

    public static final void addSummarySection(List<Ride> allRides, RidesActivity self, LinearLayout content, String label, long from) {
        List<Ride> period = new ArrayList<>();

        for (Ride r : allRides) {
            // A ride counts by its start time only, so one begun before the boundary is excluded
            // even if it ended after it.
            if (r.startTime >= from) {
                period.add(r);
            }
        }

        ViewGroup card = self.uiFactory().createCard();
        card.addView(self.uiFactory().createLabel(label));

        ViewBuilder factory = self.uiFactory();
        Locale distanceLocale = ViewBuilder.LOCALE;
        // The sum is kept in a double and narrowed to float only for formatting, rounded to whole
        // km.
        double sumKm = 0.0;

        for (Ride ride : period) {
            sumKm += (double) ride.distance;
        }

        String kmText = Formats.formatNumber((float) sumKm, 0);
        c_2 kmPair = new c_2("Km", kmText);
        Locale durationLocale = ViewBuilder.LOCALE;
        long totalMovingTime = 0;

        for (Ride ride : period) {
            totalMovingTime += ride.movingTime;
        }

        c_2[] stats = new c_2[3];
        stats[0] = kmPair;
        stats[1] = new c_2("En la moto", Formats.formatDuration(totalMovingTime));
        stats[2] = new c_2("Viajes", String.valueOf(period.size()));
        card.addView(factory.createStatsRow(stats));

        content.addView(card);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The whole screen is rebuilt on every resume, so rides saved, renamed or deleted while
        // away show up on return.
        LinearLayout screen = uiFactory().createScreen("Recorridos", "Se graban solos mientras la moto está conectada a DashRide.");

        VehicleStore store = VehicleStore.INSTANCE;
        List<Ride> allRides = store.loadTripRecords(this);
        // The summaries are added even when there are no rides and then show zero totals.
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
                Locale displayLocale = ViewBuilder.LOCALE;
                String fmt = "EEE d MMM yyyy, h:mm a";
                rideCard.addView(dateBuilder.createLabel(Formats.formatDate(ride.startTime, fmt)));
                String title = ride.title;
                // A title line is added only when R1.i.H0 is false for it.
                if (!i.H0(title)) {
                    TextView titleView = uiFactory().createTitleView(title);
                    titleView.setTextSize(17.0f);
                    titleView.setPadding(0, uiFactory().dp(4), 0, 0);
                    rideCard.addView(titleView);
                }
                ViewBuilder statsBuilder = uiFactory();
                c_2[] stats = new c_2[3];
                stats[0] = new c_2("Distancia", Formats.formatNumber(ride.distance, 1) + " km");
                stats[1] = new c_2(
                        "Duración",
                        Formats.formatDuration((ride.endTime - ride.startTime) / 1000));
                stats[2] = new c_2("Máx", ((int) ride.maxSpeed) + " km/h");
                rideCard.addView(statsBuilder.createStatsRow(stats));
                rideCard.setClickable(true);
                rideCard.setOnClickListener(new ClickDispatcher(this, 3, ride));
                screen.addView(rideCard);
            }
            TextView hint = uiFactory().createCaption("Toca un viaje para ver la ruta en el mapa.");
            hint.setPadding(uiFactory().dp(6), uiFactory().dp(10), 0, 0);
            hint.setTextColor(b_2.a(uiFactory().activity, 2131034876));
            screen.addView(hint);
        }
    }

    public final ViewBuilder uiFactory() {
        return (ViewBuilder) this.viewBuilderLazy.a();
    }

}
