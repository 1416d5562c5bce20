/*
 * Dispatches clicks on settings screen controls by an action code fixed at construction, and each
 * case works through the owning MainActivity. The codes cover an update check, connector setup,
 * contacting support through a messaging link, sending a diagnostic report, notification access
 * settings, choosing which apps may notify, storing three switch states in preferences, and
 * editing the host address for any other code. The dialog cases only build and show the dialog,
 * and the listeners on their buttons do the saving.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import app.bike.BikeConnection;
import app.compat.SettingsScreen;
import app.compat.SortComparator;
import app.download.AppUpdater;
import app.download.CrashReporter;
import app.ui2.ConnectBinding;
import app.ui2.SettingsBinding;
import com.fenvanor.dashride.connector.ConnectorSetupActivity;
import com.fenvanor.dashride.ui.MainActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SettingsActionClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsScreen screen;

    public SettingsActionClickListener(SettingsScreen settingsScreen, int i) {
        this.action = i;
        this.screen = settingsScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsScreen settingsScreen = this.screen;
        switch (this.action) {
            case 0:
                AppUpdater.checkForUpdate((MainActivity) settingsScreen.owner);
                return;
            case 1: {
                Context context = (MainActivity) settingsScreen.owner;
                context.startActivity(new Intent(context, ConnectorSetupActivity.class));
                return;
            }
            case 2: {
                Context context = (MainActivity) settingsScreen.owner;
                try {
                    Uri uri = Uri.parse("https://wa.me/15550100000?text=Hola%2C%20necesito%20ayuda%20con%20DashRide");
                    // 268435456 is FLAG_ACTIVITY_NEW_TASK. If no app can open the link,
                    // startActivity throws and the catch shows a long toast with a contact number
                    // instead.
                    context.startActivity(new Intent("android.intent.action.VIEW", uri).addFlags(268435456));
                } catch (Exception e) {
                    Toast.makeText(context, "Escr\u00edbenos por WhatsApp al 555 010 0000", 1).show();
                }
                return;
            }
            case 3: {
                String note = BikeConnection.diagnosticsNote();
                // The current connection diagnostics go with the report, and the toast follows the
                // call without checking any result.
                CrashReporter.report("Soporte", "Reporte enviado por el cliente", note, true);
                Toast.makeText((MainActivity) settingsScreen.owner,
                        "Listo, el reporte lleg\u00f3 a soporte. Si quieres, cu\u00e9ntanos por WhatsApp qu\u00e9 pas\u00f3.",
                        1).show();
                return;
            }
            case 4: {
                // Opens the system screen where the user grants notification listener access.
                Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                ((MainActivity) settingsScreen.owner).startActivity(intent);
                return;
            }
            case 5: {
                // This refresh object is handed to both the save button and the select-all button.
                SettingsRefresh refresh = new SettingsRefresh(4, settingsScreen);
                MainActivity activity = (MainActivity) settingsScreen.owner;
                PackageManager packageManager = activity.getPackageManager();
                Intent intent = new Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.LAUNCHER");
                // Each launcher activity is one entry, so a package with several launcher
                // activities appears several times until the deduplication below.
                List<ResolveInfo> launchers = packageManager.queryIntentActivities(intent, 0);
                // Launcher apps as (package, label), one per package, without this app, sorted
                ArrayList<Pair<String, String>> apps = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(launchers, 10));
                for (ResolveInfo info : launchers) {
                    String packageName = info.activityInfo.packageName;
                    String label = info.loadLabel(packageManager).toString();
                    apps.add(new Pair<>(packageName, label));
                }
                HashSet<String> seen = new HashSet<>();
                ArrayList<Pair<String, String>> distinct = new ArrayList<>();
                for (Pair<String, String> app : apps) {
                    // HashSet.add returns false for a package already seen, so only the first
                    // label found per package is kept. For example, two launcher activities of one
                    // package yield one entry.
                    if (seen.add(app.getFirst())) {
                        distinct.add(app);
                    }
                }
                ArrayList<Pair<String, String>> others = new ArrayList<>();
                for (Pair<String, String> app : distinct) {
                    // The app's own package is left out, so it cannot be chosen.
                    if (!Intrinsics.areEqual(app.getFirst(), activity.getPackageName())) {
                        others.add(app);
                    }
                }
                // This order is the one that the checked flags, the labels and the check listener
                // all index into, so the three must follow it position for position.
                List<Pair<String, String>> sorted = CollectionsKt.sortedWith(others, new SortComparator(1));
                Set<String> stringSet = activity.getSharedPreferences("dashride", 0).getStringSet("apps", SetsKt.emptySet());
                Intrinsics.checkNotNull(stringSet);
                // The saved set is copied because a set returned by SharedPreferences must not be
                // modified. Dialog toggles change only this copy.
                Set<String> selected = new LinkedHashSet<>(stringSet);
                ArrayList<Boolean> checkedList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
                Iterator<Pair<String, String>> iterator = sorted.iterator();
                while (iterator.hasNext()) {
                    // A row starts checked when its package name is in the saved set. Saved names
                    // with no launcher entry stay in the set but get no row.
                    checkedList.add(Boolean.valueOf(selected.contains(iterator.next().getFirst())));
                }
                boolean[] checked = new boolean[checkedList.size()];
                Iterator<Boolean> checkedIterator = checkedList.iterator();
                int index = 0;
                while (checkedIterator.hasNext()) {
                    checked[index] = checkedIterator.next();
                    index++;
                }
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                builder.setTitle("Apps que avisan en el tablero");
                ArrayList<String> labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
                Iterator<Pair<String, String>> labelIterator = sorted.iterator();
                while (labelIterator.hasNext()) {
                    labels.add(labelIterator.next().getSecond());
                }
                // The labels keep the sorted order, so row i of the dialog is app i.
                CharSequence[] items = labels.toArray(new String[0]);
                // The check listener receives the editable set and the sorted list, so it can map
                // a toggled row index back to its package.
                AppCheckListener checkListener = new AppCheckListener(selected, sorted);
                builder.setMultiChoiceItems(items, checked, checkListener);
                // The save listener receives the same set that the check listener edits, along
                // with the refresh object.
                builder.setPositiveButton("Guardar", new AppSaveListener(activity, selected, refresh, 0));
                DialogButtonListener allListener = new DialogButtonListener(activity, 2, refresh);
                builder.setNeutralButton("Todas", allListener);
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                return;
            }
            case 6: {
                // For a switch, onClick runs after the click has toggled it, so isChecked is
                // already the new state. apply writes it asynchronously.
                boolean checked = ((SettingsBinding) settingsScreen.settingsBinding).callsSwitch.isChecked();
                Context context = (MainActivity) settingsScreen.owner;
                context.getSharedPreferences("dashride", 0).edit().putBoolean("calls", checked).apply();
                return;
            }
            case 7: {
                boolean checked = ((SettingsBinding) settingsScreen.settingsBinding).pcModeSwitch.isChecked();
                Context context = (MainActivity) settingsScreen.owner;
                context.getSharedPreferences("dashride", 0).edit().putBoolean("pc_mode", checked).apply();
                return;
            }
            case 8: {
                // Same pattern as the two switches above, but this switch is read from the connect
                // binding instead of the settings binding.
                boolean checked = ((ConnectBinding) settingsScreen.connectBinding).h264Switch.isChecked();
                Context context = (MainActivity) settingsScreen.owner;
                context.getSharedPreferences("dashride", 0).edit().putBoolean("map_h264", checked).apply();
                return;
            }
            default: {
                Context context = (MainActivity) settingsScreen.owner;
                TextView field = new EditText(context);
                // The field shows the stored override or, when none is saved, a built-in default
                // address.
                field.setText(context.getSharedPreferences("dashride", 0).getString("host_override", "192.168.4.1:8200"));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Direcci\u00f3n del tablero");
                builder.setView(field);
                // The save listener receives the field and the screen, so it reads the text only
                // when Save is pressed.
                DialogButtonListener saveListener = new DialogButtonListener(field, 6, settingsScreen);
                builder.setPositiveButton("Guardar", saveListener);
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                return;
            }
        }
    }
}
