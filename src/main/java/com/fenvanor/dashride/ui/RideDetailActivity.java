/*
 * Shows one recorded ride: onCreate finds the Ride whose id matches the intent's "id" extra, reads
 * that ride's JSON point file into GpsPoint objects, and builds a screen with a MapView, a legend
 * caption, a card of three stats rows and two buttons. The parsed points go to
 * RouteMapReadyCallback, which receives them when getMapAsync delivers the map. The MapView is
 * kept in a field so each lifecycle override can forward its event to it. Those overrides skip
 * forwarding when onCreate ended early and no map was made. All views come from one lazily built
 * ViewBuilder reached through uiFactory.
 */
package com.fenvanor.dashride.ui;

import app.ui.MapTouchListener;
import app.ui.RideDialogFactory;
import app.ui.RouteMapReadyCallback;
import app.ui.ViewBuilder;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.maplibre.android.maps.MapView;

import app.trip.GpsPoint;
import app.trip.Ride;
import app.trip.VehicleStore;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.io.FilesKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.util.Formats;

/**
 * Detail screen for one recorded ride: the route over a map, color-coded by speed, plus the
 * ride's stats and a button to give it a title. The route and the stats come from the ride's
 * stored JSON and its {@link app.trip.Ride} record.
 */
public final class RideDetailActivity extends AppCompatActivity {
    public static final int STABILITY;
    /**
     * Stays null when onCreate finishes before the map is made, which is why every lifecycle
     * forwarder checks it.
     */
    public MapView mapView;
    public Ride ride;
    /**
     * Its initializer is created in the constructor but runs only on the first uiFactory call;
     * later calls reuse the same ViewBuilder.
     */
    public final Lazy viewBuilderLazy;

    static {
        STABILITY = 0;
    }

    public RideDetailActivity() {
        RideDialogFactory initializer = new RideDialogFactory(this, 2);
        viewBuilderLazy = LazyKt.lazy(initializer);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, so only a ride whose id is 0 would match.
        long startTime = getIntent().getLongExtra("id", 0L);

        VehicleStore store = VehicleStore.INSTANCE;
        Ride found = null;
        // Linear search: the first ride with a matching id wins, so with duplicate ids the earlier
        // record in load order is shown.
        Iterator<Ride> iter = store.loadTripRecords(this).iterator();
        while (true) {
            if (!iter.hasNext()) break;

            Ride candidate = iter.next();

            if (candidate.id == startTime) {
                found = candidate;
                break;
            }
        }
        final Ride r = found;

        // With no matching ride the activity closes before any view or map exists, leaving mapView
        // null for the lifecycle methods.
        if (r == null) {
            finish();
            return;
        }
        this.ride = r;

        // Each stored point is [lat, lon, speed, seconds since the ride started].
        long rideStart = r.id;
        Object parsed;
        try {
            // The point file is named after the ride id, for example ride 12345 reads 12345.json
            // from the records directory.
            File file = new File(store.getRecordsDir(this), rideStart + ".json");
            JSONArray json = new JSONArray(FilesKt.readText(file, Charsets.UTF_8));
            IntRange indices = RangesKt.until(0, json.length());
            ArrayList<JSONArray> pointRows = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            Iterator indexIterator = indices.iterator();
            while (indexIterator.hasNext()) {
                pointRows.add(json.getJSONArray(((IntIterator) indexIterator).nextInt()));
            }
            ArrayList<GpsPoint> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(pointRows, 10));
            // parsed refers to the list before it is filled. If a later row throws, the catch
            // replaces it with a failure, so one bad row drops the whole route rather than keeping
            // the rows read so far.
            parsed = result;

            for (JSONArray p : pointRows) {
                // Stored offsets are seconds, so offset 90 on a ride starting at 1,000,000 ms
                // gives a point time of 1,090,000 ms.
                long t = p.getLong(3) * 1000 + rideStart;
                result.add(new GpsPoint(p.getDouble(0), p.getDouble(1), (float) p.getDouble(2), t));
            }
        } catch (Throwable e) {
            // Any throwable here, such as a missing file or a malformed row, becomes a failure
            // value.
            parsed = ResultKt.createFailure(e);
        }
        // A failure result is swapped for the empty list, so RouteMapReadyCallback always receives
        // a List.
        List points = (List) (parsed instanceof Result.Failure ? CollectionsKt.emptyList() : parsed);

        ViewBuilder ui = uiFactory();
        String title = r.name;

        // When the stored title is blank, the generic "Recorrido" is shown instead.
        if (StringsKt.isBlank(title)) {
            title = "Recorrido";
        }
        Locale displayLocale = ViewBuilder.locale;
        String start = Formats.formatDate(r.id, "EEE d MMM yyyy, h:mm a");
        ViewGroup content = ui.createScreen(title,
                start + " → " + Formats.formatDate(r.end, "h:mm a"));

        // The route is drawn by RouteMapReadyCallback once the map is ready.
        MapView mapView = new MapView(this);
        this.mapView = mapView;
        mapView.onCreate(savedInstanceState);
        mapView.setOnTouchListener(new MapTouchListener(2));
        // -1 is MATCH_PARENT, so the map fills the width at a fixed 320 dp height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, uiFactory().dp(320));
        params.topMargin = uiFactory().dp(12);
        content.addView(mapView, params);
        TextView caption = uiFactory().createCaption("Verde: despacio  ·  Amarillo: medio  ·  Rojo: rápido  ·  Punto rojo: velocidad máxima");
        caption.setPadding(uiFactory().dp(4), uiFactory().dp(6), 0, 0);
        content.addView(caption);
        // The callback may receive an empty list when the point file could not be read.
        mapView.getMapAsync(new RouteMapReadyCallback(points, mapView, this));

        LinearLayout summary = uiFactory().createCard();
        ViewBuilder factory = uiFactory();
        String formattedNumber = Formats.formatDecimal(r.km, 1);
        Pair distancePair = new Pair("Distancia", formattedNumber + " km");
        long endTime = r.end;
        long startTime2 = r.id;
        Pair[] timeStats = new Pair[3];
        timeStats[0] = distancePair;
        // Duration is wall time from start to end in seconds, for example 5,400,000 ms gives 5400
        // s. The next stat uses only movingSeconds.
        timeStats[1] = new Pair("Duración", Formats.formatDuration((endTime - startTime2) / 1000));
        timeStats[2] = new Pair("En movimiento", Formats.formatDuration(r.movingSeconds));
        summary.addView(factory.createStatsRow(timeStats));
        ViewBuilder speedFactory = uiFactory();
        // The int cast truncates, so 87.9 shows as 87 km/h.
        String maxSpeedText = ((int) r.vmax) + " km/h";
        Pair maxSpeedPair = new Pair("Vel. máxima", maxSpeedText);
        long movingTime = r.movingSeconds;
        // Stays "--" unless both odometer readings are present.
        String odometerText = "--";
        Number maxRpm = r.rpmMax;
        String rpmText;
        if (maxRpm != null) {
            // Grouped with the default locale's separator, for example 9500 shows as 9,500 in an
            // English locale; intValue drops any fraction.
            rpmText = String.format(Locale.getDefault(), "%,d", maxRpm.intValue());
        } else {
            rpmText = "--";
        }
        // Average speed uses moving time, not total duration: 30 km over 3600 moving seconds gives
        // 30 km/h. With zero moving seconds it shows 0 instead of dividing by zero.
        summary.addView(speedFactory.createStatsRow(
                maxSpeedPair,
                new Pair("Promedio", ((int) (movingTime > 0 ? r.km / (movingTime / 3600.0f) : 0.0f)) + " km/h"),
                new Pair("RPM máx", rpmText)));
        // Both readings are required: 6 and 3 give "6/8 → 3/8", and a single missing one gives
        // "--".
        String fuelText = (r.gasIni != null && r.gasFin != null) ? r.gasIni + "/8 → " + r.gasFin + "/8" : "--";

        Float odometerStart = r.odoIni;
        if (odometerStart != null && r.odoFin != null) {
            odometerText = Formats.formatDecimal(odometerStart, 0)
                    + " → "
                    + Formats.formatDecimal(r.odoFin, 0);
        }
        summary.addView(uiFactory().createStatsRow(
                new Pair("Gasolina", fuelText),
                new Pair("Odómetro", odometerText)));
        content.addView(summary);

        content.addView(uiFactory().createButton(
                "Ponerle nombre",
                true,
                new RideDialogFactory(this, 0)));

        TextView deleteButton = uiFactory().createButton("Borrar recorrido", true, new RideDialogFactory(this, 1));
        deleteButton.setTextColor(ContextCompat.getColor(uiFactory().activity, 2131034164));
        content.addView(deleteButton);
    }

    /**
     * The map is forwarded before super here and in onPause and onStop, but after super in
     * onStart, onResume, onLowMemory and onSaveInstanceState.
     */
    @Override
    public final void onDestroy() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public final void onPause() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onSaveInstanceState(out);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public final void onStop() {
        MapView mapView = this.mapView;
        if (mapView != null) {
            mapView.onStop();
        }
        super.onStop();
    }

    /**
     * Returns the one cached ViewBuilder, creating it on the first call.
     */
    public final ViewBuilder uiFactory() {
        return (ViewBuilder) this.viewBuilderLazy.getValue();
    }
}
