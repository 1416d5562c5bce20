package com.fenvanor.dashride.ui;

import app.ui.RideDetailAction;
import app.ui.RouteMapReadyCallback;
import app.ui.TouchDispatcher;
import app.ui.ViewBuilder;

import O1.a_2;
import O1.b_2;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import g.k_2;

import i2.d_2;
import i2.l_2;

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

import v1.c_2;

import w1.i;
import w1.o_2;

import app.util.Formats;

/**
 * Detail screen for one recorded ride: the route over a map, color-coded by speed, plus the
 * ride's stats and a button to give it a title. The route and the stats come from the ride's
 * stored JSON and its {@link app.trip.Ride} record.
 */
public final class RideDetailActivity extends k_2 {
    public static final int STABILITY;
    public MapView mapView;
    public Ride ride;
    public final v1.f_2 viewBuilderLazy;

    static {
        STABILITY = 0;
    }

    public RideDetailActivity() {
        RideDetailAction initializer = new RideDetailAction(this, 2);
        viewBuilderLazy = new v1.f_2(initializer);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ride is looked up by its start time, so the "id" extra must carry Ride.startTime; a
        // missing extra defaults to 0 and then finds no ride.
        long startTime = getIntent().getLongExtra("id", 0L);

        VehicleStore store = VehicleStore.INSTANCE;
        Ride found = null;
        // This is a linear scan that stops at the first match, so if two records share a start
        // time the earlier one in the list is shown.
        Iterator<Ride> iter = store.loadTripRecords(this).iterator();
        while (true) {
            if (!iter.hasNext()) break;

            Ride candidate = iter.next();

            if (candidate.startTime == startTime) {
                found = candidate;
                break;
            }
        }
        final Ride r = found;

        // This returns before the map view exists, so every lifecycle method below must tolerate a
        // null mapView.
        if (r == null) {
            finish();
            return;
        }
        this.ride = r;

        // Each stored point is [lat, lon, speed, seconds since the ride started].
        long rideStart = r.startTime;
        Object parsed;
        try {
            // Route points live in a separate file named after the ride's start time, beside the
            // ride records.
            File file = new File(store.getRecordsDir(this), rideStart + ".json");
            JSONArray json = new JSONArray(l_2.Y(file));
            a_2 indices = d_2.j0(0, json.length());
            ArrayList<JSONArray> pointRows = new ArrayList<>(i.H(indices));
            Iterator indexIterator = indices.iterator();
            while (((b_2) indexIterator).c) {
                pointRows.add(json.getJSONArray(((b_2) indexIterator).a()));
            }
            ArrayList<GpsPoint> result = new ArrayList<>(i.H(pointRows));
            parsed = result;

            for (JSONArray p : pointRows) {
                // The stored offset is in seconds and becomes epoch millis. For example, with
                // rideStart 1,700,000,000,000 and offset 90, t is 1,700,000,090,000.
                long t = p.getLong(3) * 1000 + rideStart;
                result.add(new GpsPoint(p.getDouble(0), p.getDouble(1), (float) p.getDouble(2), t));
            }
        } catch (Throwable e) {
            // Any failure lands here, including a missing file, bad JSON or a short row. That
            // includes a throw partway through the loop above, so a partially filled list is never
            // used.
            parsed = d1.b_2.n(e);
        }
        // A failure result is swapped for o_2.a, so RouteMapReadyCallback always receives a List.
        List points = (List) (parsed instanceof v1.d_2 ? o_2.a : parsed);

        ViewBuilder ui = uiFactory();
        String title = r.title;

        // When R1.i.H0 holds for the stored title, the generic "Recorrido" is shown instead.
        if (R1.i.H0(title)) {
            title = "Recorrido";
        }
        Locale displayLocale = ViewBuilder.LOCALE;
        String start = Formats.formatDate(r.startTime, "EEE d MMM yyyy, h:mm a");
        ViewGroup content = ui.createScreen(title,
                start + " → " + Formats.formatDate(r.endTime, "h:mm a"));

        // The route is drawn by RouteMapReadyCallback once the map is ready.
        MapView mapView = new MapView(this);
        this.mapView = mapView;
        // MapView must receive onCreate with the saved state before getMapAsync and before the
        // lifecycle calls forwarded below.
        mapView.onCreate(savedInstanceState);
        mapView.setOnTouchListener(new TouchDispatcher(2));
        // The map fills the width (-1) and is 320 dp tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, uiFactory().dp(320));
        params.topMargin = uiFactory().dp(12);
        content.addView(mapView, params);
        TextView caption = uiFactory().createCaption("Verde: despacio  ·  Amarillo: medio  ·  Rojo: rápido  ·  Punto rojo: velocidad máxima");
        caption.setPadding(uiFactory().dp(4), uiFactory().dp(6), 0, 0);
        content.addView(caption);
        mapView.getMapAsync(new RouteMapReadyCallback(points, mapView, this));

        LinearLayout summary = uiFactory().createCard();
        ViewBuilder factory = uiFactory();
        String formattedNumber = Formats.formatNumber(r.distance, 1);
        c_2 distancePair = new c_2("Distancia", formattedNumber + " km");
        long endTime = r.endTime;
        long startTime2 = r.startTime;
        c_2[] timeStats = new c_2[3];
        timeStats[0] = distancePair;
        // The timestamps are millis and formatDuration takes seconds, hence the division by 1000.
        timeStats[1] = new c_2("Duración", Formats.formatDuration((endTime - startTime2) / 1000));
        timeStats[2] = new c_2("En movimiento", Formats.formatDuration(r.movingTime));
        summary.addView(factory.createStatsRow(timeStats));
        ViewBuilder speedFactory = uiFactory();
        // The cast truncates, so 59.9 km/h shows as 59.
        String maxSpeedText = ((int) r.maxSpeed) + " km/h";
        c_2 maxSpeedPair = new c_2("Vel. máxima", maxSpeedText);
        long movingTime = r.movingTime;
        String odometerText = "--";
        Number maxRpm = r.maxRpm;
        String rpmText;
        if (maxRpm != null) {
            // The thousands separator follows the device locale.
            rpmText = String.format(Locale.getDefault(), "%,d", maxRpm.intValue());
        } else {
            rpmText = "--";
        }
        summary.addView(speedFactory.createStatsRow(
                maxSpeedPair,
                new c_2("Promedio", ((int) (movingTime > 0 ? r.distance / (movingTime / 3600.0f) : 0.0f)) + " km/h"),
                new c_2("RPM máx", rpmText)));
        // Fuel is shown in eighths only when both readings exist; otherwise it shows "--".
        String fuelText = (r.fuelStart != null && r.fuelEnd != null) ? r.fuelStart + "/8 → " + r.fuelEnd + "/8" : "--";

        Float odometerStart = r.odometerStart;
        // The odometer range needs both ends; otherwise it keeps the "--" set above.
        if (odometerStart != null && r.odometerEnd != null) {
            odometerText = p2.a_2.e(
                    Formats.formatNumber(odometerStart, 0),
                    " → ",
                    Formats.formatNumber(r.odometerEnd, 0));
        }
        summary.addView(uiFactory().createStatsRow(
                new c_2("Gasolina", fuelText),
                new c_2("Odómetro", odometerText)));
        content.addView(summary);

        content.addView(uiFactory().createButton(
                "Ponerle nombre",
                true,
                new RideDetailAction(this, 0)));

        TextView deleteButton = uiFactory().createButton("Borrar recorrido", true, new RideDetailAction(this, 1));
        deleteButton.setTextColor(D.b_2.a(uiFactory().activity, 2131034164));
        content.addView(deleteButton);
    }

    @Override
    public final void onDestroy() {
        // The map is torn down before the activity, mirroring the order in which it was created.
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
        // Pause and stop reach the map before super; start and resume reach it after super, so the
        // map always runs inside the activity's own active span.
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

    public final ViewBuilder uiFactory() {
        return (ViewBuilder) this.viewBuilderLazy.a();
    }
}
