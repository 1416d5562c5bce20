package trip;

import app.trip.FuelFill;

/**
 * The stretch between two full fills, closed by {@link #fill}: the km driven (odometer of the
 * closing fill less that of the previous full one), the gallons put in over it (the closing fill's
 * included) and what they cost, or null when one of those fills has no price.
 */
public final class FuelSegment {
    public final FuelFill fill;
    public final float distance;
    public final float litres;
    public final Float cost;

    public FuelSegment(FuelFill fill, float distance, float litres, Float cost) {
        this.fill = fill;
        this.distance = distance;
        this.litres = litres;
        this.cost = cost;
    }

    /** Km per gallon over the stretch. */
    public final float efficiency() {
        return distance / litres;
    }
}
