/*
 * Builds the fuel log screen from the stored fills. render() sorts the fills and groups them into
 * segments, each running from one full fill to the next, and turns those segments into a summary
 * card: latest, average, best and worst km per gallon, plus cost per km. It then totals this
 * calendar month's spending, adds a button to record a fill, and lists every fill together with
 * the segment it closes, if any. odometer() prefers a fresh dashboard reading and falls back to
 * the saved snapshot.
 */
package com.fenvanor.dashride.ui;

import app.compat.SortComparator;
import app.trip.FuelFill;
import trip.FuelSegment;
import app.trip.FuelSnapshot;
import app.trip.VehicleStore;
import app.ui.FuelEntryDialogFactory;
import app.ui.FuelLongClickListener;
import app.ui.ViewBuilder;

import app.bike.BikeConnection;
import app.bike.BikeState;

import kotlinx.coroutines.flow.StateFlow;

import app.util.Formats;

import androidx.appcompat.app.AppCompatActivity;

import strings.StringUtils;

import protocol.VehicleData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Historial de tanqueadas: entre dos tanqueadas full calcula cuántos km rindió cada
 * galón, y muestra lo gastado en gasolina en el mes.
 */
public final class FuelActivity extends AppCompatActivity {

    /**
     * Holds the ViewBuilder, which is created on the first getViews() call; every screen, card and
     * text view in render() is made through it.
     */
    public final Lazy presenter = LazyKt.lazy(new FuelEntryDialogFactory(this, 1));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the whole screen from the stored data as soon as the activity is created.
        render();
    }

    public final ViewBuilder getViews() {
        return (ViewBuilder) this.presenter.getValue();
    }

    /**
     * Returns km from the live dashboard only when the bike is connected and the reading is under
     * 10 s old; otherwise it returns the saved snapshot's odometer, or null when there is no
     * snapshot. A fresh reading with a null odometer also falls back to the snapshot.
     */
    public final Float odometer() {
        StateFlow state = BikeConnection.state;
        VehicleData live = ((BikeState) state.getValue()).vehicle;
        // Solo se usa la lectura del tablero si es de los últimos 10 segundos.
        if (live != null && ((BikeState) state.getValue()).connected
                && System.currentTimeMillis() - live.timestamp < 10_000L) {
            Number odometerKm = live.odometerKm;
            if (odometerKm != null) return Float.valueOf(odometerKm.floatValue());
        }
        FuelSnapshot snap = VehicleStore.loadSnapshot(this);
        return snap != null ? snap.odometer : null;
    }

    public final void render() {
        ViewGroup screen = getViews().createScreen(
                "Tanqueadas",
                "Tanquea full y registra los galones: la app calcula cuántos km te rinde cada galón.");

        // loadTrips stays unsorted and is the same list as trips; its emptiness later tells "no
        // fills at all" apart from "fills but no complete segment".
        List<FuelFill> loadTrips = VehicleStore.loadTrips(this);
        List trips = loadTrips;
        ArrayList segments = new ArrayList<>();
        // State carried between fills is the last full fill seen plus the gallons and price summed
        // since it. costKnown drops to false as soon as one fill in the stretch has no price, so
        // that segment gets a null cost rather than a partial sum.
        FuelFill lastFull = null;
        float litres = 0.0f;
        float cost = 0.0f;
        boolean costKnown = true;
        // Gallons count only after a full fill has been seen, and they are added before the full
        // check, so a segment includes its closing full fill but not its opening one. Example:
        // full at 1000 km, 1.0 gal at 1100 km, then a full fill of 1.5 gal at 1250 km gives 250 km
        // on 2.5 gal. The result depends on the order SortComparator(7) yields.
        for (FuelFill fill : (List<FuelFill>) CollectionsKt.sortedWith(trips, new SortComparator(7))) {
            if (lastFull != null) {
                litres += fill.gallons;
                if (fill.price != null) {
                    cost += fill.price.floatValue();
                } else {
                    costKnown = false;
                }
            }
            if (fill.full) {
                // No segment is made for the first full fill or when nothing was added; a distance
                // of zero or less is dropped too, yet that full fill still becomes the new start
                // below.
                if (lastFull != null && litres > 0.0f) {
                    float km = fill.odometer - lastFull.odometer;
                    if (km > 0.0f) {
                        segments.add(new FuelSegment(
                                fill, km, litres, costKnown ? Float.valueOf(cost) : null));
                    }
                }
                // Every full fill restarts the count, whether or not it closed a segment.
                lastFull = fill;
                litres = 0.0f;
                cost = 0.0f;
                costKnown = true;
            }
        }
        List<FuelSegment> eff = CollectionsKt.toList(segments);

        ViewGroup bikeCard = getViews().createCard();
        if (eff.isEmpty()) {
            bikeCard.addView(getViews().createLabel("Consumo"));
            String hasFillsMsg = loadTrips.isEmpty()
                    ? "Registra tu primera tanqueada full. Con la siguiente tanqueada full ya verás el consumo."
                    : "Falta una tanqueada full más para calcular el consumo.";
            TextView hint = getViews().createTitleView(hasFillsMsg);
            hint.setPadding(0, this.getViews().dp(8), 0, 0);
            bikeCard.addView(hint);
        } else {
            // Segments are in creation order, so this is the stretch closed by the latest full
            // fill in the sorted sequence.
            FuelSegment last = (FuelSegment) CollectionsKt.last(eff);
            // The average covers only the last five segments and is total km over total gallons,
            // not a mean of efficiencies: 250 km on 2.5 gal and 300 km on 3.5 gal give 550 / 6.0 =
            // 91.7 km/gal.
            Iterable lastFive = CollectionsKt.takeLast(eff, 5);
            double totalKm = 0.0d;
            Iterator it = lastFive.iterator();
            while (it.hasNext()) {
                totalKm += (double) ((FuelSegment) it.next()).distance;
            }
            float f = (float) totalKm;
            double totalGal = 0.0d;
            Iterator it2 = lastFive.iterator();
            while (it2.hasNext()) {
                totalGal += (double) ((FuelSegment) it2.next()).litres;
            }
            bikeCard.addView(getViews().createLabel("Último consumo"));
            TextView average = getViews().createValueText(
                    Formats.formatDecimal(last.efficiency(), 1) + " km/gal",
                    34.0f,
                    2131034146);
            average.setPadding(0, getViews().dp(6), 0, 0);
            // The caption below divides by 3.785 times the segment's litres value, which holds
            // gallons summed from fill.gallons. For example, 250 km on 2.5 gal reads about 26.4 km
            // per litre.
            bikeCard.addView(average);
            // 3.785 litros por galón
            bikeCard.addView(getViews().createCaption(
                    Formats.formatDecimal(last.distance / (3.785f * last.litres), 1)
                            + " km por litro  ·  "
                            + Formats.formatDecimal(last.distance, 0)
                            + " km con "
                            + Formats.formatDecimal(last.litres, 2)
                            + " gal"));
            Pair[] stats = new Pair[3];
            stats[0] = new Pair<>("Promedio", Formats.formatDecimal(f / ((float) totalGal), 1));
            // Best and worst scan every segment, not just the last five; eff is non-empty in this
            // branch, so a first element always exists.
            Iterator<FuelSegment> bestIt = eff.iterator();
            if (!bestIt.hasNext()) {
                throw new NoSuchElementException();
            }
            float best = bestIt.next().efficiency();
            while (bestIt.hasNext()) {
                best = Math.max(best, bestIt.next().efficiency());
            }
            stats[1] = new Pair<>("Mejor", Formats.formatDecimal(best, 1));
            Iterator<FuelSegment> worstIt = eff.iterator();
            if (!worstIt.hasNext()) {
                throw new NoSuchElementException();
            }
            float worst = worstIt.next().efficiency();
            while (worstIt.hasNext()) {
                worst = Math.min(worst, worstIt.next().efficiency());
            }
            stats[2] = new Pair<>("Peor", Formats.formatDecimal(worst, 1));
            bikeCard.addView(getViews().createStatsRow(stats));

            // Cost per km uses only the latest segment and shows only when every fill in it had a
            // price. Its distance is positive because segments with km of zero or less are never
            // created. Example: 45.0 spent over 250 km gives 0.18 per km.
            Number costPerKm = last.cost != null
                    ? Float.valueOf(last.cost.floatValue() / last.distance)
                    : null;
            if (costPerKm != null) {
                float per = costPerKm.floatValue();
                TextView costLabel = getViews().createCaption(
                        "Cada km te costó " + Formats.formatMoney(per) + " en gasolina");
                costLabel.setPadding(0, this.getViews().dp(10), 0, 0);
                bikeCard.addView(costLabel);
            }
        }

        // A fill counts for this month when its Calendar fields 1 and 2 (YEAR and MONTH) match
        // today's in the default time zone; every fill is checked, full or not.
        Calendar now = Calendar.getInstance();
        ArrayList monthFills = new ArrayList();
        Iterator it3 = trips.iterator();
        while (it3.hasNext()) {
            Object next = it3.next();
            FuelFill it4 = (FuelFill) next;
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(it4.time);
            if (when.get(1) == now.get(1) && when.get(2) == now.get(2)) {
                monthFills.add(next);
            }
        }
        // Fills without a price are left out of the money total.
        ArrayList soles = new ArrayList();
        Iterator it5 = monthFills.iterator();
        while (it5.hasNext()) {
            Float cost2 = ((FuelFill) it5.next()).price;
            if (cost2 != null) {
                soles.add(cost2);
            }
        }
        float totalSoles = 0.0f;
        Iterator it6 = soles.iterator();
        while (it6.hasNext()) {
            totalSoles += ((Number) it6.next()).floatValue();
        }
        // The month line appears only when the priced fills sum to more than zero, yet its gallon
        // total includes every fill of the month, priced or not.
        if (totalSoles > 0.0f) {
            String moneyTxt = Formats.formatMoney(totalSoles);
            double totalGal2 = 0.0d;
            Iterator it7 = monthFills.iterator();
            while (it7.hasNext()) {
                totalGal2 += (double) ((FuelFill) it7.next()).gallons;
            }
            TextView monthLabel = getViews().createCaption(
                    "Este mes: " + moneyTxt + " en gasolina ("
                            + Formats.formatDecimal((float) totalGal2, 1) + " gal)");
            monthLabel.setPadding(0, this.getViews().dp(10), 0, 0);
            bikeCard.addView(monthLabel);
        }
        screen.addView(bikeCard);

        screen.addView(getViews().createButton("Registrar tanqueada", false, new FuelEntryDialogFactory(this, 0)));

        // The history section appears only when at least one fill is stored.
        if (!trips.isEmpty()) {
            ViewBuilder views = getViews();
            TextView sectionTitle = new TextView(views.activity, null, 0, 2131951971);
            sectionTitle.setText("Historial");
            screen.addView(sectionTitle);
            TextView hint2 = getViews().createCaption("Deja el dedo sobre una tanqueada para borrarla.");
            hint2.setPadding(getViews().dp(6), getViews().dp(4), 0, 0);
            screen.addView(hint2);

            // Indexes segments by the full fill that closed them, so each history card can show
            // the stretch it ends; the map is sized from the segment count with a floor of 16.
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(eff, 10));
            if (capacity < 16) capacity = 16;
            LinkedHashMap segByFill = new LinkedHashMap(capacity);
            for (FuelSegment element : eff) {
                segByFill.put(element.fill, element);
            }
            // Cards follow the order SortComparator(2) yields, which may differ from the order
            // used to build the segments.
            for (FuelFill f2 : (List<FuelFill>) CollectionsKt.sortedWith(trips, new SortComparator(2))) {
                LinearLayout fillCard = getViews().createCard();
                fillCard.addView(getViews().createLabel(Formats.formatDate(f2.time, "EEE d MMM yyyy")));
                String costText;
                if (f2.price == null
                        || (costText = StringUtils.prefixIfNotEmpty(
                                "  ·  ", Formats.formatMoney(f2.price.floatValue()))) == null) {
                    costText = "";
                }
                TextView gallonsLabel = getViews().createTitleView(
                        Formats.formatDecimal(f2.gallons, 2)
                                + " gal" + (f2.full ? " · full" : " · no full")
                                + costText);
                gallonsLabel.setPadding(0, getViews().dp(6), 0, 0);
                fillCard.addView(gallonsLabel);
                fillCard.addView(getViews().createCaption(
                        "Odómetro " + Formats.formatDecimal(f2.odometer, 0) + " km"));
                // Only a fill that closed a segment finds one here; the first fill, partial fills
                // and full fills that closed no valid stretch show no km/gal line.
                FuelSegment fs = (FuelSegment) segByFill.get(f2);
                if (fs != null) {
                    TextView kmLabel = getViews().createValueText(
                            Formats.formatDecimal(fs.efficiency(), 1) + " km/gal",
                            20.0f,
                            2131034146);
                    kmLabel.setPadding(0, this.getViews().dp(6), 0, 0);
                    fillCard.addView(kmLabel);
                    fillCard.addView(getViews().createCaption(
                            Formats.formatDecimal(fs.distance, 0) + " km desde la tanqueada full anterior"));
                }
                // A long press hands this fill to FuelLongClickListener, which the hint above ties
                // to deleting it.
                fillCard.setOnLongClickListener(new FuelLongClickListener(this, f2));
                screen.addView(fillCard);
            }
        }
    }
}
