/*
 * Maps NavigationApp ordinals to case numbers, WAZE to 1 and MAPS to 2. A constant missing at
 * runtime is skipped and keeps 0.
 */
package app.bike;

public abstract class NavigationAppOrdinals {
    public static final int[] $SwitchMap$app$bike$NavigationApp;

    static {
        int[] ordinals = new int[NavigationApp.values().length];
        try {
            ordinals[NavigationApp.WAZE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[NavigationApp.MAPS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$bike$NavigationApp = ordinals;
    }
}
