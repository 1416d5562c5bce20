/*
 * Lookup table that lets a switch over MaintenanceStatus branch on fixed labels instead of raw
 * ordinals: UNKNOWN, DUE, SOON and OK map to 1–4, and any other constant maps to 0.
 */
package app.ui;

import app.trip.MaintenanceStatus;

// Maps DueStatus constants to switch case labels.
public abstract class DueStatusSwitchMap {

    public static final int[] $SwitchMap$app$trip$DueStatus;

    static {
        int[] map = new int[MaintenanceStatus.values().length];
        // Each assignment is wrapped on its own, so a constant missing at run time leaves only its
        // slot at 0 and the rest of the table is still filled.
        try {
            map[MaintenanceStatus.UNKNOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[MaintenanceStatus.DUE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[MaintenanceStatus.SOON.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[MaintenanceStatus.OK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$trip$DueStatus = map;
    }

}
