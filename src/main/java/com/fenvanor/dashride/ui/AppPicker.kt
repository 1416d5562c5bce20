/*
 * Shows a multi-choice dialog of the launchable apps and, on Guardar, saves the ticked package
 * names as the allowed set, then calls onDone. Cancelar saves nothing. The list comes from
 * launcher activities, leaves out this app, keeps one entry per package and sorts by label,
 * ignoring case.
 */
package com.fenvanor.dashride.ui

import android.app.Activity
import android.content.Intent
import com.fenvanor.dashride.Prefs
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Elección de las apps cuyas notificaciones pasan al tablero: una casilla por app instalada. */
object AppPicker {
    fun show(activity: Activity, onDone: () -> Unit) {
        val pm = activity.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // distinctBy keeps a package's first launcher entry, so a package with several entries
        // shows once.
        val apps = pm.queryIntentActivities(launcher, 0)
            .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
            .filter { it.first != activity.packageName }
            .distinctBy { it.first }
            .sortedBy { it.second.lowercase() }
        val allowed = Prefs.allowedApps(activity)
        // The dialog starts from this array and its listener updates it. Guardar reads it by the
        // same index as apps.
        val checked = BooleanArray(apps.size) { apps[it].first in allowed }
        MaterialAlertDialogBuilder(activity)
            .setTitle("Apps en el tablero")
            .setMultiChoiceItems(apps.map { it.second }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton("Guardar") { _, _ ->
                Prefs.setAllowedApps(activity, apps.filterIndexed { i, _ -> checked[i] }.map { it.first }.toSet())
                // onDone runs only after the new set is saved.
                onDone()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
