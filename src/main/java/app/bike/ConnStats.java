package app.bike;

/**
 * Mutable holder with no synchronization; every field starts at zero.
 */
public final class ConnStats {
    public int width;
    public int height;
    public int flags;
    public long startTime;
    public long endTime;
    public long lastTime;
    public long bytes;
    public int count;
}
