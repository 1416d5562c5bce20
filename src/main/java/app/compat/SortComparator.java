package app.compat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.dashride.util.DashRideUtils;
import app.trip.FuelFill;
import app.trip.Ride;

import java.util.Comparator;
import java.util.Locale;
import java.util.WeakHashMap;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import ranking.RankedEntry;

import recycler.PrefetchTask;

import viewcompat.ViewDepth;
import viewcompat.ViewRegistry;

/**
 * kind selects one of twelve orderings. Any value above 10 uses the default branch, which orders
 * the same way as case 9.
 */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                View view = (View) obj;
                View view2 = (View) obj2;
                WeakHashMap weakHashMap = ViewRegistry.cache;
                float m = ViewDepth.getZ(view);
                float m2 = ViewDepth.getZ(view2);
                // Views with a higher Z sort first. Equal values give 0.
                if (m > m2) {
                    return -1;
                }
                return m < m2 ? 1 : 0;
            case 1:
                // Compares the pair's second value in ascending order. Lowercasing with
                // Locale.ROOT keeps the result the same whatever the device language is.
                String lowerCase = ((String) ((Pair) obj).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                String lowerCase2 = ((String) ((Pair) obj2).getSecond()).toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                return DashRideUtils.compareValues(lowerCase, lowerCase2);
            case 2:
                // The arguments are swapped, so the newest Ride date comes first. Cases 7, 8 and
                // 10 keep the normal order, so the oldest comes first.
                return DashRideUtils.compareValues(((Ride) obj2).date, ((Ride) obj).date);
            case 3:
                View view3 = (View) obj;
                View view4 = (View) obj2;
                // Sorts ascending by top edge, so the view highest on screen comes first.
                return view3.getTop() - view4.getTop();
            case 4: {
                // Sin RecyclerView al final; luego las inmediatas, la mayor velocidad y la menor distancia.
                PrefetchTask task = (PrefetchTask) obj;
                PrefetchTask other = (PrefetchTask) obj2;
                RecyclerView recyclerView = task.recyclerView;
                if ((recyclerView == null) != (other.recyclerView == null)) {
                    return recyclerView == null ? 1 : -1;
                }
                boolean immediate = task.immediate;
                if (immediate != other.immediate) {
                    return immediate ? -1 : 1;
                }
                int byVelocity = other.velocity - task.velocity;
                if (byVelocity != 0) {
                    return byVelocity;
                }
                return task.distance - other.distance;
            }
            case 5:
                // Both elements must be mutually Comparable, or the cast or compareTo throws
                // ClassCastException.
                return ((Comparable) obj).compareTo((Comparable) obj2);
            case 6:
                RankedEntry firstEntry = (RankedEntry) obj;
                RankedEntry secondEntry = (RankedEntry) obj2;
                // Lower rank comes first.
                return firstEntry.rank - secondEntry.rank;
            case 7:
                return DashRideUtils.compareValues(((Ride) obj).date, ((Ride) obj2).date);
            case 8:
                return DashRideUtils.compareValues(((Ride) obj).date, ((Ride) obj2).date);
            case 9:
                // Swapped like case 2, so the newest FuelFill comes first.
                return DashRideUtils.compareValues(((FuelFill) obj2).date, ((FuelFill) obj).date);
            case 10:
                return DashRideUtils.compareValues(((Ride) obj).date, ((Ride) obj2).date);
            default:
                return DashRideUtils.compareValues(((FuelFill) obj2).date, ((FuelFill) obj).date);
        }
    }
}
