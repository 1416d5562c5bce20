/*
 * Resumption state for PlaceSearch.search. o stores the incoming result, sets the sign bit of
 * label and calls search again with this object, passing null for the other three arguments.
 */
package app.geocoding;

public final class SuspendContinuation extends B1.c_2 {
    public Object result;
    public int label;
    public final PlaceSearch owner;

    public SuspendContinuation(PlaceSearch $receiver, z1.d_2 $completion) {
        super($completion);
        this.owner = $receiver;
    }

    @Override
    public final Object o(Object $result) {
        this.result = $result;
        this.label |= Integer.MIN_VALUE;
        return this.owner.search(null, null, null, this);
    }
}
