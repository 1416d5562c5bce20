// Library internals that R8 merged into SortComparator, moved here verbatim from the first commit's
// SortComparator.java. They are AndroidX/Material/OkHttp/Kotlin roles, not the app's own logic: this
// file stays out of the build (the app's members of SortComparator are built; their callers use the
// libraries themselves).

package app.compat;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Comparator;
import java.util.WeakHashMap;

import ranking.RankedEntry;

import recycler.PrefetchTask;

import viewcompat.ViewDepth;
import viewcompat.ViewRegistry;

public final class SortComparatorLibraryRoles implements Comparator {
    public final int kind;

    public SortComparatorLibraryRoles(int i) {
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

            case 6:
                RankedEntry firstEntry = (RankedEntry) obj;
                RankedEntry secondEntry = (RankedEntry) obj2;
                // Lower rank comes first.
                return firstEntry.rank - secondEntry.rank;
        }
        // The other kinds are the app's own orderings, in SortComparator.
        return 0;
    }
}
