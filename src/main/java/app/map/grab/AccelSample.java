/*
 * Mutable holder of a long time and a float value for each of the x, y and z axes.
 */
package app.map.grab;

public final class AccelSample {
    public long xTime;
    public float xValue;
    public long yTime;
    public float yValue;
    public long zTime;
    public float zValue;
}
