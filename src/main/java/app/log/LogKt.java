/*
 * For each entry in LogRegistry.treeArray, each method passes a fresh copy of its arguments back
 * into itself; an empty treeArray makes both calls do nothing.
 */
package app.log;

import java.util.Arrays;

public final class LogKt {
    public static void logInfo(Object... args) {
        for (LogKt tree : LogRegistry.treeArray) {
            Object[] copyOf = Arrays.copyOf(args, args.length);
            logInfo(copyOf);
        }
    }

    public static void logWarning(Object... args) {
        for (LogKt tree : LogRegistry.treeArray) {
            Object[] copyOf = Arrays.copyOf(args, args.length);
            logWarning(copyOf);
        }
    }
}
