package app.compat;

import android.view.View;

import app.dashride.util.DashRideUtils;
import app.trip.FuelFill;
import app.trip.Ride;

import java.util.Comparator;
import java.util.Locale;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import kotlin.comparisons.ComparisonsKt;

/**
 * kind selects one of the orderings. Any value above 10 uses the default branch, which orders
 * the same way as case 9. (R8 had merged library comparators into this class, for view depth,
 * RecyclerView prefetch and ranked entries; they are left out.)
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 1:
                // Compares the pair's second value in ascending order. Lowercasing with
                // Locale.ROOT keeps the result the same whatever the device language is.
                String lowerCase = ((String) ((Pair) obj).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String lowerCase2 = ((String) ((Pair) obj2).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return ComparisonsKt.compareValues(lowerCase, lowerCase2);
            case 2:
                // The arguments are swapped, so the newest FuelFill comes first. Cases 7, 8 and
                // 10 keep the normal order, so the oldest comes first.
                return ComparisonsKt.compareValues(((FuelFill) obj2).time, ((FuelFill) obj).time);
            case 3:
                View view3 = (View) obj;
                View view4 = (View) obj2;
                // Sorts ascending by top edge, so the view highest on screen comes first.
                return view3.getTop() - view4.getTop();
            case 5:
                // Both elements must be mutually Comparable, or the cast or compareTo throws
                // ClassCastException.
                return ((Comparable) obj).compareTo((Comparable) obj2);
            case 7:
                return ComparisonsKt.compareValues(((FuelFill) obj).time, ((FuelFill) obj2).time);
            case 8:
                return ComparisonsKt.compareValues(((FuelFill) obj).time, ((FuelFill) obj2).time);
            case 9:
                // Swapped like case 2, so the newest Ride comes first.
                return ComparisonsKt.compareValues(((Ride) obj2).id, ((Ride) obj).id);
            case 10:
                return ComparisonsKt.compareValues(((FuelFill) obj).time, ((FuelFill) obj2).time);
            default:
                return ComparisonsKt.compareValues(((Ride) obj2).id, ((Ride) obj).id);
        }
    }
}
