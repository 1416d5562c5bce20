/*
 * Lists the two navigation apps, WAZE and MAPS, in ordinal order.
 */
package app.bike;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NavigationApp {
    WAZE,
    MAPS;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
