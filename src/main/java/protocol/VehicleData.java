/*
 * Holds a snapshot of vehicle readings as nullable boxed values, plus a raw map and its own
 * creation time. Equality and hashing cover every field, timestamp included, so two snapshots with
 * identical readings made in different milliseconds are not equal.
 */
package protocol;


import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.jvm.internal.Intrinsics;

public final class VehicleData {
    public final Integer rpm;
    public final Integer speedKmh;
    public final Integer fuelBars;
    public final Float voltage;
    public final Float odometerKm;
    public final Float tripAKm;
    public final Float tripBKm;
    public final Boolean tcsOn;
    public final Boolean metric;
    public final String dashClock;
    public final Boolean sideStandDown;
    /**
     * Keeps the map reference passed in, with no copy; because the constructor takes a
     * LinkedHashMap, toString lists the entries in insertion order.
     */
    public final Map raw;
    /** {@code System.currentTimeMillis()} when this object was constructed */
    public final long timestamp;

    /**
     * Each reading may be null. The timestamp is taken here and is not a parameter, so it can't be
     * chosen by the caller.
     */
    public VehicleData(Integer rpm, Integer speedKmh, Integer fuelBars, Float voltage, Float odometerKm, Float tripAKm, Float tripBKm, Boolean tcsOn, Boolean metric, String dashClock, Boolean sideStandDown, LinkedHashMap raw) {
        this.rpm = rpm;
        this.speedKmh = speedKmh;
        this.fuelBars = fuelBars;
        this.voltage = voltage;
        this.odometerKm = odometerKm;
        this.tripAKm = tripAKm;
        this.tripBKm = tripBKm;
        this.tcsOn = tcsOn;
        this.metric = metric;
        this.dashClock = dashClock;
        this.sideStandDown = sideStandDown;
        this.raw = raw;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public final String toString() {
        return "VehicleData(rpm=" + rpm + ", speedKmh=" + speedKmh + ", fuelBars=" + fuelBars + ", voltage=" + voltage + ", odometerKm=" + odometerKm + ", tripAKm=" + tripAKm + ", tripBKm=" + tripBKm + ", tcsOn=" + tcsOn + ", metric=" + metric + ", dashClock=" + dashClock + ", sideStandDown=" + sideStandDown + ", raw=" + raw + ", timestamp=" + timestamp + ")";
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier fold, with null fields adding 0; raw is hashed without a
        // null guard, so hashCode expects a non-null raw.
        int result = (rpm == null) ? 0 : rpm.hashCode();
        result = result * 31 + ((speedKmh == null) ? 0 : speedKmh.hashCode());
        result = result * 31 + ((fuelBars == null) ? 0 : fuelBars.hashCode());
        result = result * 31 + ((voltage == null) ? 0 : voltage.hashCode());
        result = result * 31 + ((odometerKm == null) ? 0 : odometerKm.hashCode());
        result = result * 31 + ((tripAKm == null) ? 0 : tripAKm.hashCode());
        result = result * 31 + ((tripBKm == null) ? 0 : tripBKm.hashCode());
        result = result * 31 + ((tcsOn == null) ? 0 : tcsOn.hashCode());
        result = result * 31 + ((metric == null) ? 0 : metric.hashCode());
        result = result * 31 + ((dashClock == null) ? 0 : dashClock.hashCode());
        result = result * 31 + ((sideStandDown == null) ? 0 : sideStandDown.hashCode());
        result = result * 31 + raw.hashCode();
        result = result * 31 + Long.hashCode(timestamp);
        return result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        VehicleData otherData = other instanceof VehicleData ? (VehicleData) other : null;
        if (otherData == null) {
            return false;
        }
        // Float fields compare through Float.equals, so NaN equals NaN while 0.0f and -0.0f
        // differ.
        if (
                !Intrinsics.areEqual(rpm, otherData.rpm)
                        || !Intrinsics.areEqual(speedKmh, otherData.speedKmh)
                        || !Intrinsics.areEqual(fuelBars, otherData.fuelBars)
                        || !Intrinsics.areEqual(voltage, otherData.voltage)
        ) {
            return false;
        }
        if (!Intrinsics.areEqual(odometerKm, otherData.odometerKm) ||
                !Intrinsics.areEqual(tripAKm, otherData.tripAKm)) {
            return false;
        }
        String otherClock = otherData.dashClock;
        if (!Intrinsics.areEqual(tripBKm, otherData.tripBKm)) {
            return false;
        }
        // raw compares through Map.equals, by entries and not by reference.
        return Intrinsics.areEqual(tcsOn, otherData.tcsOn)
                        && Intrinsics.areEqual(metric, otherData.metric)
                        && Intrinsics.areEqual(dashClock, otherClock)
                        && Intrinsics.areEqual(sideStandDown, otherData.sideStandDown)
                        && Intrinsics.areEqual(raw, otherData.raw)
                        && timestamp == otherData.timestamp;
    }
}
