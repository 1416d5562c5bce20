/*
 * Draws a one-line vehicle status strip into a single reused ARGB bitmap sized at construction.
 * render builds coloured alert chips and label–value readings from a VehicleData. It compares
 * their text with the previous frame's and redraws only on a change, returning the same bitmap
 * object each time it draws. All sizes scale with height / 36, so a strip 36 px high uses the base
 * sizes.
 */
package app.bike;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import protocol.VehicleData;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class DashboardRenderer {
    public final Bitmap bitmap;
    public final Paint boldTextPaint;
    public final Canvas canvas;
    public final Paint chipPaint;
    public final int height;

    /**
     * Holds the text of the last drawn frame's readings and alerts. It starts empty and a built
     * key never is, so the first render always draws.
     */
    public String lastFrameKey;
    public final float scale;
    public final Paint textPaint;
    public final int width;

    public DashboardRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        Bitmap created = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(created, "createBitmap(...)");
        this.bitmap = created;
        this.canvas = new Canvas(this.bitmap);
        // Example: a height of 72 gives a scale of 2, so plain text is 26 px and bold text 40 px.
        this.scale = height / 36.0f;
        Paint paint = new Paint(1);
        paint.setColor(Color.rgb(130, 140, 150));
        paint.setTextSize(13.0f * this.scale);
        Typeface typeface = Typeface.DEFAULT_BOLD;
        paint.setTypeface(typeface);
        this.textPaint = paint;
        Paint boldPaint = new Paint(1);
        boldPaint.setColor(-1);
        boldPaint.setTextSize(20.0f * this.scale);
        boldPaint.setTypeface(typeface);
        this.boldTextPaint = boldPaint;
        this.chipPaint = new Paint(1);
        this.lastFrameKey = "";
    }

    // Draws alert chips from the left and readings from the right; returns null when nothing changed.
    public final Bitmap render(VehicleData data) {
        // With null data both lists stay empty, and the waiting message is drawn once.
        List readings = EmptyList.INSTANCE;
        List alerts;
        if (data != null) {
            int red = Color.rgb(217, 48, 37);
            int orange = Color.rgb(227, 116, 0);
            Integer rpm = data.rpm;
            // The engine counts as running above 900 rpm; a missing rpm counts as 0.
            boolean engineRunning = (rpm != null ? rpm.intValue() : 0) > 900;
            Pair sideStand = Intrinsics.areEqual(data.sideStandDown, Boolean.TRUE) ? new Pair("PATA LATERAL", Integer.valueOf(red)) : null;
            Number voltage = data.voltage;
            Pair battery;
            if (voltage != null) {
                float volts = voltage.floatValue();
                // The voltage limit depends on the engine. Running below 12.5 V gives a red
                // charging alert; stopped below 11.8 V gives an orange low-battery alert. So 12.0
                // V raises the first alert with the engine running and none with it stopped.
                if (engineRunning && volts < 12.5f) {
                    battery = new Pair("BATERÍA NO CARGA", Integer.valueOf(red));
                } else if (!engineRunning && volts < 11.8f) {
                    battery = new Pair("BATERÍA BAJA", Integer.valueOf(orange));
                } else {
                    battery = null;
                }
            } else {
                battery = null;
            }
            Pair tcs = Intrinsics.areEqual(data.tcsOn, Boolean.FALSE) ? new Pair("TCS APAGADO", Integer.valueOf(orange)) : null;
            Integer fuelBars = data.fuelBars;
            // A missing fuel reading defaults to 8 bars, so only a reported value of 1 or less
            // raises the alert.
            Pair fuel = (fuelBars != null ? fuelBars.intValue() : 8) <= 1 ? new Pair("GASOLINA BAJA", Integer.valueOf(orange)) : null;
            // This order is the chips' left-to-right order, with null entries dropped.
            alerts = ArraysKt.filterNotNull(new Pair[]{sideStand, battery, tcs, fuel});
        } else {
            alerts = readings;
        }
        if (data != null) {
            Number odometer = data.odometerKm;
            Pair odo = odometer != null ? new Pair("ODO", String.format("%,d km", Arrays.copyOf(new Object[]{Integer.valueOf((int) odometer.floatValue())}, 1))) : null;
            Number tripKm = data.tripAKm;
            Pair trip = tripKm != null ? new Pair("TRIP", String.format("%.1f", Arrays.copyOf(new Object[]{Float.valueOf(tripKm.floatValue())}, 1))) : null;
            Number voltage = data.voltage;
            Pair bat = voltage != null ? new Pair("BAT", String.format("%.1f V", Arrays.copyOf(new Object[]{Float.valueOf(voltage.floatValue())}, 1))) : null;
            Number rpm = data.rpm;
            Pair rpmReading = rpm != null ? new Pair("RPM", String.format("%,d", Arrays.copyOf(new Object[]{Integer.valueOf(rpm.intValue())}, 1))) : null;
            // Readings are drawn from the right in reverse order, so RPM ends rightmost and ODO
            // leftmost. The leftmost ones are the first to be dropped for lack of space.
            readings = ArraysKt.filterNotNull(new Pair[]{odo, trip, bat, rpmReading});
        }
        // Equal text means an identical picture, so null tells the caller nothing changed; a new
        // RPM figure, for example, forces a redraw.
        String frameKey = "" + readings + alerts;
        if (Intrinsics.areEqual(frameKey, this.lastFrameKey)) {
            return null;
        }
        this.lastFrameKey = frameKey;
        this.canvas.drawColor(Color.rgb(14, 17, 21));
        // Places the baseline 0.36 bold text heights below the vertical centre.
        float baseline = (this.height / 2.0f) + (this.boldTextPaint.getTextSize() * 0.36f);
        float margin = 12.0f * this.scale;
        float x = margin;
        for (Object item : alerts) {
            Pair pair = (Pair) item;
            String label = (String) pair.getFirst();
            int color = ((Number) pair.getSecond()).intValue();
            // Each chip is its label width plus 20 × scale wide, with the label inset by 10 ×
            // scale. The next chip starts 10 × scale after it.
            float chipWidth = this.boldTextPaint.measureText(label) + (20.0f * this.scale);
            this.chipPaint.setColor(color);
            float inset = 4.0f * this.scale;
            RectF rectF = new RectF(x, inset, x + chipWidth, this.height - inset);
            float radius = 8.0f * this.scale;
            this.canvas.drawRoundRect(rectF, radius, radius, this.chipPaint);
            float padding = 10.0f * this.scale;
            this.canvas.drawText(label, x + padding, baseline, this.boldTextPaint);
            x += chipWidth + padding;
        }
        if (readings.isEmpty() && alerts.isEmpty()) {
            this.textPaint.setTextSize(16.0f * this.scale);
            this.canvas.drawText("Esperando datos de la moto…", x, baseline, this.textPaint);
            // Restores the normal size that the readings use on later frames.
            this.textPaint.setTextSize(13.0f * this.scale);
            return this.bitmap;
        }
        float right = this.width - margin;
        for (Object item : (List) CollectionsKt.reversed(readings)) {
            Pair reading = (Pair) item;
            String label = (String) reading.getFirst();
            String value = (String) reading.getSecond();
            float valueWidth = this.boldTextPaint.measureText(value);
            float labelWidth = this.textPaint.measureText(label);
            float valueX = right - valueWidth;
            float labelX = (valueX - labelWidth) - (6.0f * this.scale);
            // Stops at the first reading whose label would reach back over the chips; all readings
            // further left are skipped too.
            if (labelX < x) {
                break;
            }
            this.canvas.drawText(label, labelX, baseline, this.textPaint);
            this.canvas.drawText(value, valueX, baseline, this.boldTextPaint);
            right = labelX - (22.0f * this.scale);
        }
        return this.bitmap;
    }
}
