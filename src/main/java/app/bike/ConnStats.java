/*
 * Plain mutable record of screen size, flags, timings, bytes and frames.
 */
package app.bike;

public final class ConnStats {
    public int width;
    public int height;
    public int flags;
    public long startedAt;
    public long endTime;
    public long sendMillis;
    public long bytes;
    public int frames;
}
