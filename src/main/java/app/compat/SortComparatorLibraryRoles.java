// Library internals that R8 merged into SortComparator, moved here verbatim from the first commit's
// SortComparator.java. They are AndroidX/Material/OkHttp/Kotlin roles, not the app's own logic: this
// file stays out of the build (the app's members of SortComparator are built; their callers use the
// libraries themselves).


import androidx.recyclerview.widget.RecyclerView;

import java.util.WeakHashMap;

import ranking.RankedEntry;

import recycler.PrefetchTask;

import viewcompat.ViewDepth;
import viewcompat.ViewRegistry;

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
