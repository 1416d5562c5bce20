/*
 * Holds three payload objects and a branch index, and on invoke performs one of three actions.
 * Branch 0 reads the checked buttons of the mode and zoom toggle groups, maps each to its paired
 * value, stores both in MapUtils statics and persists them to shared preferences. Branch 1 passes
 * the second and third payloads to a call on the first. Any other index filters a source's items
 * through DashRideUtils and returns the result.
 */
package app.ui;

import android.content.Context;
import android.view.ViewGroup;

import app.dashride.util.DashRideUtils;
import app.sidesheet.MapUtils;

import com.google.android.material.button.MaterialButton;

import core.UnitValue;
import core.ValuePair;
import functions.Thunk;
import loading.Entry;
import loading.Holder;
import loading.Source;
import runtime.Checks;
import runtime.LambdaBase;

import java.util.List;
import java.util.NoSuchElementException;

public final class MirrorModeTask extends LambdaBase implements Thunk {
    public final int android;
    public final Object cloudSyncLauncher;
    public final Object setTheme;
    public final Object setupCloudSync;

    /**
     * Unlike BackgroundTask, the branch index comes last; what each payload slot holds depends on
     * that index.
     */
    public MirrorModeTask(Object obj, Object obj2, Object obj3, int i) {
        super(0);
        this.android = i;
        this.cloudSyncLauncher = obj;
        this.setTheme = obj2;
        this.setupCloudSync = obj3;
    }

    @Override
    public final Object invoke() {
        switch (this.android) {
            case 0:
                Iterable iterable = (List) this.cloudSyncLauncher;
                MainScreenController controller = (MainScreenController) this.setupCloudSync;
                // Each pair links a mode button to its integer value, and the first pair whose
                // button id equals the group's checked id wins. If none match, for example when no
                // button is checked, the loop ends and the NoSuchElementException below is thrown
                // with nothing saved.
                for (ValuePair pair : (Iterable<ValuePair>) iterable) {
                    if (((MaterialButton) pair.first).getId() == controller.mainBinding.modeToggleGroup.getCheckedButtonId()) {
                        int iIntValue = ((Number) pair.second).intValue();
                        Iterable iterable2 = (List) this.setTheme;
                        MainScreenController controller2 = (MainScreenController) this.setupCloudSync;
                        for (ValuePair pair2 : (Iterable<ValuePair>) iterable2) {
                            // Same lookup for zoom, with float values; pairs (a, 1.0) and (b, 1.5)
                            // with b checked give 1.5.
                            if (((MaterialButton) pair2.first).getId() == controller2.mainBinding.zoomToggleGroup.getCheckedButtonId()) {
                                float fFloatValue = ((Number) pair2.second).floatValue();
                                // Statics are updated before persisting, so the running session
                                // sees the new mode and zoom even while the preference write is
                                // still pending.
                                MapUtils.counter = iIntValue;
                                MapUtils.defaultScale = fFloatValue;
                                Context ctx = ((MainScreenController) this.setupCloudSync).activity;
                                Checks.checkParameter(ctx, "ctx");
                                // apply writes asynchronously; mirror_mode and mirror_zoom in the
                                // dashride file receive the same values just stored in MapUtils.
                                ctx.getSharedPreferences("dashride", 0).edit().putInt("mirror_mode", iIntValue).putFloat("mirror_zoom", fFloatValue).apply();
                                return UnitValue.INSTANCE;
                            }
                        }
                        // Reached when a mode button matched but no zoom button did; the mode
                        // value is then discarded and nothing is stored.
                        throw new NoSuchElementException("Collection contains no element matching the predicate.");
                    }
                }
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            case 1:
                androidx.fragment.app.m_2 fragmentPart = (androidx.fragment.app.m_2) this.cloudSyncLauncher;
                fragmentPart.f.e((ViewGroup) this.setTheme, this.setupCloudSync);
                // Leaves the switch to the shared return of UnitValue.INSTANCE below.
                break;
            default:
                DashRideUtils dashRideUtils = ((Holder) this.cloudSyncLauncher).utils;
                // The holder's utils must already be set; a null here fails before any filtering
                // starts.
                Checks.checkNotNull(dashRideUtils);
                return dashRideUtils.filterItems(((Source) this.setTheme).get(), ((Entry) this.setupCloudSync).config.items);
        }
        return UnitValue.INSTANCE;
    }
}
