package app.trip;

/**
 * One fuel fill as stored in tanqueadas.json: time in ms ("t"), odometer in km ("odo"), gallons
 * ("gal"), the optional price ("precio") and whether the tank was filled up ("full").
 */
public final class FuelFill {
    public final long time;
    public final float odometer;
    public final float gallons;
    public final Float price;
    public final boolean full;

    public FuelFill(long time, float odometer, float gallons, Float price, boolean full) {
        this.time = time;
        this.odometer = odometer;
        this.gallons = gallons;
        this.price = price;
        this.full = full;
    }
}
