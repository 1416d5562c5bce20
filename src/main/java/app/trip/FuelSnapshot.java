package app.trip;

/**
 * Last known vehicle state, kept in the "historial" preferences: time in ms, odometer and the two
 * trip counters in km, fuel bars, battery voltage and position. Any value may be unknown (null)
 * except the time.
 */
public final class FuelSnapshot {
    public final long time;
    public final Float odometer;
    public final Float tankA;
    public final Float tankB;
    public final Integer fuel;
    public final Float voltage;
    public final Double lat;
    public final Double lon;

    public FuelSnapshot(long time, Float odometer, Float tankA, Float tankB, Integer fuel, Float voltage, Double lat,
            Double lon) {
        this.time = time;
        this.odometer = odometer;
        this.tankA = tankA;
        this.tankB = tankB;
        this.fuel = fuel;
        this.voltage = voltage;
        this.lat = lat;
        this.lon = lon;
    }
}
