package app.util;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of the trip screens in Spanish (Colombia): numbers with "." for thousands and "," for
 * decimals, pesos without cents, dates with the given pattern and durations in hours and minutes.
 */
public final class Formats {
    private static final Locale LOCALE = new Locale("es", "CO");

    private Formats() {
    }

    /** The value with exactly the given number of decimals: 1234.56f with 1 gives "1.234,6". */
    public static String formatDecimal(float value, int decimals) {
        NumberFormat format = NumberFormat.getNumberInstance(LOCALE);
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    /** Pesos rounded to whole units: 45000f gives "$45.000". */
    public static String formatMoney(float value) {
        return "$" + formatDecimal(value, 0);
    }

    /** A time in ms with a SimpleDateFormat pattern, in Spanish. */
    public static String formatDate(long timeMs, String pattern) {
        return new SimpleDateFormat(pattern, LOCALE).format(new Date(timeMs));
    }

    /** Seconds as "1 h 05 min", or "25 min" under an hour. */
    public static String formatDuration(long seconds) {
        long minutes = Math.max(0L, seconds) / 60;
        long hours = minutes / 60;
        if (hours > 0) {
            return hours + " h " + String.format(Locale.ROOT, "%02d", minutes % 60) + " min";
        }
        return minutes + " min";
    }
}
