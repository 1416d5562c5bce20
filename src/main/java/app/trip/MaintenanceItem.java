package app.trip;

/**
 * One maintenance task: id, name, interval in km and the odometer at the last service (null when
 * none is recorded yet).
 */
public final class MaintenanceItem {
    public final String id;
    public final String name;
    public final int interval;
    public final Float last;

    public MaintenanceItem(String id, String name, int interval, Float last) {
        this.id = id;
        this.name = name;
        this.interval = interval;
        this.last = last;
    }

    /**
     * A copy with the given values. A set mask bit keeps the source's value for that field in
     * constructor order: 1 id, 2 name, 4 interval, 8 last.
     */
    public static MaintenanceItem copy(MaintenanceItem item, int interval, Float last, int mask) {
        return new MaintenanceItem(item.id, item.name, (mask & 4) != 0 ? item.interval : interval,
                (mask & 8) != 0 ? item.last : last);
    }
}
