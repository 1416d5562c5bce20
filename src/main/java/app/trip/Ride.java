package app.trip;

/**
 * One saved ride of at least 1 km, as stored in recorridos/index.json: id is the start time in ms,
 * end the end time, km the distance, movingSeconds the moving time in whole seconds, vmax the
 * top speed in km/h with where it happened, rpmMax the top rpm, gasIni/gasFin the fuel bars and
 * odoIni/odoFin the odometer at start and end. Null optional fields are not stored.
 */
public final class Ride {
    public final long id;
    public final long end;
    public final String name;
    public final float km;
    public final long movingSeconds;
    public final float vmax;
    public final Double vmaxLat;
    public final Double vmaxLon;
    public final Integer rpmMax;
    public final Integer gasIni;
    public final Integer gasFin;
    public final Float odoIni;
    public final Float odoFin;

    public Ride(long id, long end, String name, float km, long movingSeconds, float vmax, Double vmaxLat, Double vmaxLon,
            Integer rpmMax, Integer gasIni, Integer gasFin, Float odoIni, Float odoFin) {
        this.id = id;
        this.end = end;
        this.name = name;
        this.km = km;
        this.movingSeconds = movingSeconds;
        this.vmax = vmax;
        this.vmaxLat = vmaxLat;
        this.vmaxLon = vmaxLon;
        this.rpmMax = rpmMax;
        this.gasIni = gasIni;
        this.gasFin = gasFin;
        this.odoIni = odoIni;
        this.odoFin = odoFin;
    }
}
