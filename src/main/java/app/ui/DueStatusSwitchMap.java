package app.ui;

import app.trip.DueStatus;

// Maps DueStatus constants to switch case labels.
public abstract class DueStatusSwitchMap {

    public static final int[] $SwitchMap$app$trip$DueStatus;

    static {
        int[] map = new int[DueStatus.values().length];
        try {
            map[DueStatus.UNKNOWN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[DueStatus.DUE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[DueStatus.SOON.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[DueStatus.OK.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$trip$DueStatus = map;
    }

}
