package app.trip;

/**
 * One fuel fill as stored in tanqueadas.json: time in ms ("t"), odometer in km ("odo"), gallons
 * ("gal"), the optional price ("precio") and whether the tank was filled up ("full"). Two fills
 * with the same values are equal (deleting a fill removes the stored one equal to it).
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

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FuelFill)) return false;
        FuelFill f = (FuelFill) other;
        return time == f.time && Float.compare(odometer, f.odometer) == 0 && Float.compare(gallons, f.gallons) == 0
                && java.util.Objects.equals(price, f.price) && full == f.full;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(time, odometer, gallons, price, full);
    }
}
