/*
 * Handles a tap on an app list dialog and starts a connection to the chosen app. Mode 0 serves the
 * first list. An entry whose caption is null opens a second dialog listing every other launchable
 * package, built here from the package manager; any other entry starts a ConnectionAction at once.
 * Any non-zero mode serves that second list and always starts the connection. Both paths first set
 * picked.a, which PickerDismissListener reads through the same holder to tell a pick from a plain
 * dismissal.
 */
package app.connector;

import app.ui.ConnectionAction;
import app.ui.RefreshRunnable;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.bike.BikeConnection;
import app.dashride.util.DashRideUtils;
import app.text.StringUtils;
import g.AlertParams;
import g.AppListAdapter;
import Q0.AlertBuilder;
import J1.Intrinsics;

public final class AppPickerListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final J1.n_2 picked;
    public final List items;
    public final Activity activity;
    public final Runnable done;

    /**
     * done is declared as RefreshRunnable here but stored as Runnable, so the casts back in
     * onClick always succeed.
     */
    public AppPickerListener(J1.n_2 picked, List items, Activity activity, RefreshRunnable done, int mode) {
        this.mode = mode;
        this.picked = picked;
        this.items = items;
        this.activity = activity;
        this.done = done;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (this.mode) {
            case 0:
                J1.n_2 picked = this.picked;
                Intrinsics.checkNotNullParameter(picked, "$picked");
                List items = this.items;
                Intrinsics.checkNotNullParameter(items, "$items");
                Activity a = this.activity;
                Intrinsics.checkNotNullParameter(a, "$a");
                Runnable done = this.done;
                Intrinsics.checkNotNullParameter(done, "$done");
                // Marks that a choice was made, so the dismiss listener sharing this holder skips
                // its markStopped-and-refresh path.
                picked.a = true;
                // w is the tapped row index, so items must be in the same order as the rows the
                // adapter shows, or the wrong entry is used.
                AppEntry item = (AppEntry) items.get(w);
                // In mode 0, a null caption marks the entry that asks for another app instead of
                // naming a target.
                if (item.caption == null) {
                    PackageManager pm = a.getPackageManager();
                    Intent showAll = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
                    Iterable launchable = pm.queryIntentActivities(showAll, 0);
                    Intrinsics.checkNotNullExpressionValue(launchable, "queryIntentActivities(...)");
                    // Every launcher activity except our own app
                    ArrayList others = new ArrayList<>();
                    for (Object element : launchable) {
                        ResolveInfo info = (ResolveInfo) element;
                        // Drops this app's own launcher activities so it can't pick itself.
                        if (!Intrinsics.areEqual(info.activityInfo.packageName, a.getPackageName())) {
                            others.add(element);
                        }
                    }
                    // Keep a single entry per package
                    HashSet seen = new HashSet<>();
                    ArrayList distinct = new ArrayList<>();
                    for (Object element : others) {
                        ResolveInfo info = (ResolveInfo) element;
                        // HashSet.add returns false for a package already seen, so only the first
                        // launcher activity per package is kept; for example, a package with two
                        // launcher activities yields a single entry.
                        if (seen.add(info.activityInfo.packageName)) {
                            distinct.add(element);
                        }
                    }
                    ArrayList entries = new ArrayList<>(w1.i.H(distinct));
                    for (Object element : distinct) {
                        ResolveInfo m = (ResolveInfo) element;
                        String lbl = m.loadLabel(pm).toString();
                        Drawable drawable = m.loadIcon(pm);
                        // The caption becomes "LAUNCH " plus the package name; it is never null,
                        // so the checkNotNull in the non-zero-mode branch holds for rows built
                        // here.
                        String str = StringUtils.concat("LAUNCH ", m.activityInfo.packageName);
                        String pkg = m.activityInfo.packageName;
                        Intrinsics.checkNotNullExpressionValue(pkg, "packageName");
                        AppEntry appEntry = new AppEntry(lbl, drawable, str, pkg);
                        entries.add(appEntry);
                    }
                    List sorted = w1.g_2.W(entries, new LabelComparator());
                    // A fresh holder for the second dialog, so its click and dismiss listeners
                    // (both built with mode 1) track only taps made there.
                    J1.n_2 picked2 = new J1.n_2(0);
                    AlertBuilder b = new AlertBuilder(a);
                    AlertParams params = (AlertParams) b.b;
                    params.d = "Elige la app";
                    RefreshRunnable refresh = (RefreshRunnable) done;
                    b.e(new AppListAdapter(a, sorted), new AppPickerListener(picked2, sorted, a, refresh, 1));
                    params.o = new PickerDismissListener(picked2, refresh, 1);
                    b.d();
                } else {
                    // The package is stored in BikeConnection.pendingTitle before the connection
                    // thread starts.
                    BikeConnection.pendingTitle = item.packageName;
                    String str2 = item.caption;
                    String lbl2 = item.label;
                    DashRideUtils.startThread(false, null, new ConnectionAction(str2, a, lbl2, (RefreshRunnable) done, 2), 31);
                }
                break;
            default:
                J1.n_2 picked3 = this.picked;
                Intrinsics.checkNotNullParameter(picked3, "$picked");
                List items2 = this.items;
                Intrinsics.checkNotNullParameter(items2, "$items");
                Activity a2 = this.activity;
                Intrinsics.checkNotNullParameter(a2, "$a");
                Runnable done2 = this.done;
                Intrinsics.checkNotNullParameter(done2, "$done");
                picked3.a = true;
                // Same start as the direct path in mode 0, but the caption must be non-null here
                // because every row of the second list gets a LAUNCH caption.
                BikeConnection.pendingTitle = ((AppEntry) items2.get(w)).packageName;
                String str3 = ((AppEntry) items2.get(w)).label;
                String str4 = ((AppEntry) items2.get(w)).caption;
                Intrinsics.checkNotNull(str4);
                DashRideUtils.startThread(false, null, new ConnectionAction(str4, a2, str3, (RefreshRunnable) done2, 2), 31);
                break;
        }
    }
}
