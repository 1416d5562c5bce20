package app.map.grab;

/**
 * State of the vector map's automatic zoom (VectorMapGrabber.updateCamera): the zoom offset aimed
 * at, the smoothed offset shown, a candidate target waiting to be accepted and since when, and the
 * times of the last target change and the last update (elapsed-realtime ms; 0 = never).
 */
public final class Tree {
    public float target;
    public float smoothed;
    public float candidate;
    public long candidateSince;
    public long lastChange;
    public long lastUpdate;
}
