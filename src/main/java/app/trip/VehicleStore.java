/*
 * Persists local vehicle data under the app files directory and a private preferences file: fuel
 * fills in tanqueadas.json, ride summaries in recorridos/index.json beside the per-ride point
 * files that TripRecorder.saveTrip writes, the latest vehicle snapshot in the "historial"
 * preferences, and maintenance overrides in mantenimiento.json. The file loaders swallow any read
 * or parse failure and return an empty result or the defaults. The savers rewrite a whole file and
 * rethrow errors unchecked. Maintenance entries are always the fixed default list merged with
 * saved values.
 */
package app.trip;

import android.content.Context;
import android.content.SharedPreferences;

import app.compat.SortComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.ranges.RangesKt;
import kotlin.ranges.IntRange;
import kotlin.collections.IntIterator;
import kotlin.text.Charsets;

/**
 * Registro local en archivos JSON y preferencias: tanqueadas, recorridos, último estado
 * del vehículo y mantenimiento.
 */
public final class VehicleStore {

  /**
   * TripRecorder.saveTrip locks on this object while it writes a ride's point file and the index.
   */
  public static final VehicleStore INSTANCE = new VehicleStore();

  /** Pauta estándar, en km, sin último service registrado (`null`). */
  public static final List<MaintenanceItem> DEFAULT_MAINTENANCE = CollectionsKt.listOf(new MaintenanceItem[] {
      new MaintenanceItem("aceite", "Aceite de motor", 3000, null),
      new MaintenanceItem("transmision", "Aceite de transmisión", 6000, null),
      new MaintenanceItem("filtro", "Filtro de aire", 6000, null),
      new MaintenanceItem("correa", "Correa (revisar)", 12000, null)});

  // ============================== Tanqueos ==============================

  public static List<FuelFill> loadTrips(Context ctx) {
    Object r;
    try {
      // A missing file, malformed JSON or any entry lacking t, odo or gal throws here and lands in
      // the catch. One bad entry therefore discards the whole list rather than being skipped.
      JSONArray arr = new JSONArray(FilesKt.readText(new File(ctx.getFilesDir(), "tanqueadas.json"), Charsets.UTF_8));
      IntRange indices = RangesKt.until(0, arr.length());
      ArrayList objects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
      Iterator it = indices.iterator();
      while (it.hasNext()) {
        objects.add(arr.getJSONObject(((IntIterator) it).nextInt()));
      }
      ArrayList destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(objects, 10));
      for (Object t : objects) {
        JSONObject o = (JSONObject) t;
        // precio is optional and stays null when absent. full defaults to true, so entries written
        // without that key count as full fills.
        destination.add(new FuelFill(
            o.getLong("t"), (float) o.getDouble("odo"), (float) o.getDouble("gal"),
            o.has("precio") ? (float) o.getDouble("precio") : null, o.optBoolean("full", true)));
      }
      r = CollectionsKt.sortedWith(destination, new SortComparator(8));
    } catch (Throwable e) {
      // The failure is wrapped as a Kotlin Result failure only so the return below can recognise
      // it and substitute an empty list.
      r = ResultKt.createFailure(e);
    }
    // Archivo ausente o dañado: lista vacía.
    return (List<FuelFill>) (r instanceof Result.Failure ? CollectionsKt.emptyList() : r);
  }

  /**
   * Rewrites tanqueadas.json from scratch, so callers must pass every fill, not just new ones. The
   * price key is written only when non-null, which matches the has check in loadTrips.
   */
  public static void saveTrips(Context ctx, ArrayList<FuelFill> list) {
    try {
      JSONArray arr = new JSONArray();
      for (FuelFill f : (List<FuelFill>) CollectionsKt.sortedWith(list, new SortComparator(10))) {
        JSONObject o = new JSONObject()
            .put("t", f.time).put("odo", f.odometer).put("gal", f.gallons).put("full", f.full);
        if (f.price != null) o.put("precio", (double) f.price);
        arr.put(o);
      }
      FilesKt.writeText(new File(ctx.getFilesDir(), "tanqueadas.json"), arr.toString(), Charsets.UTF_8);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // ============================== Recorridos ≥1 km ==============================

  /**
   * Álbum de recorridos ≥1 km. Perfil de velocidad de cada uno: archivo aparte
   * (id.json, [[lat, lon, kmh, s desde inicio]]).
   */
  public static List<Ride> loadTripRecords(Context ctx) {
    Object r;
    try {
      // getRecordsDir creates the folder first. On a first run with no index.json, reading throws
      // and the result is an empty list.
      JSONArray arr = new JSONArray(FilesKt.readText(new File(getRecordsDir(ctx), "index.json"), Charsets.UTF_8));
      IntRange indices = RangesKt.until(0, arr.length());
      ArrayList rides = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
      Iterator it = indices.iterator();
      while (it.hasNext()) {
        JSONObject o = arr.getJSONObject(((IntIterator) it).nextInt());
        Intrinsics.checkNotNullExpressionValue(o, "getJSONObject(...)");
        // An entry missing a required field makes parseTripRecord throw, which empties the whole
        // result.
        rides.add(parseTripRecord(o));
      }
      r = CollectionsKt.sortedWith(rides, new SortComparator(9));
    } catch (Throwable e) {
      r = ResultKt.createFailure(e);
    }
    return (List<Ride>) (r instanceof Result.Failure ? CollectionsKt.emptyList() : r);
  }

  /**
   * Replaces index.json with exactly these rides. saveTrip drops any ride with the same id before
   * appending, so each id appears once.
   */
  public static void saveTripRecords(Context ctx, ArrayList<Ride> rides) {
    try {
      JSONArray arr = new JSONArray();
      for (Ride r : (List<Ride>) CollectionsKt.sortedWith(rides, new SortComparator(11))) {
        JSONObject o = new JSONObject()
            .put("id", r.id).put("fin", r.end).put("nombre", r.name).put("km", r.km)
            .put("mov", r.movingSeconds).put("vmax", r.vmax);
        // Nullable fields are omitted rather than written as null. parseTripRecord relies on this
        // through has and optDouble.
        if (r.vmaxLat != null) o.put("vmaxLat", r.vmaxLat);
        if (r.vmaxLon != null) o.put("vmaxLon", r.vmaxLon);
        if (r.rpmMax != null) o.put("rpmMax", r.rpmMax);
        if (r.gasIni != null) o.put("gasIni", r.gasIni);
        if (r.gasFin != null) o.put("gasFin", r.gasFin);
        if (r.odoIni != null) o.put("odoIni", (double) r.odoIni);
        if (r.odoFin != null) o.put("odoFin", (double) r.odoFin);
        arr.put(o);
      }
      FilesKt.writeText(new File(getRecordsDir(ctx), "index.json"), arr.toString(), Charsets.UTF_8);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Requires the keys id, fin, km, mov and vmax; a missing one throws JSONException. nombre falls
   * back to an empty string.
   */
  public static Ride parseTripRecord(JSONObject o) throws JSONException {
    long id = o.getLong("id");
    long end = o.getLong("fin");
    String name = o.optString("nombre");
    Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
    float km = (float) o.getDouble("km");
    long movingSeconds = o.getLong("mov");
    float vmax = (float) o.getDouble("vmax");
    // optDouble gives NaN for an absent key, so NaN is mapped back to null.
    double vmaxLat = o.optDouble("vmaxLat");
    Double lat = Double.isNaN(vmaxLat) ? null : vmaxLat;
    double vmaxLon = o.optDouble("vmaxLon");
    Double lon = Double.isNaN(vmaxLon) ? null : vmaxLon;
    Integer rpmMax = o.has("rpmMax") ? o.getInt("rpmMax") : null;
    Integer gasIni = o.has("gasIni") ? o.getInt("gasIni") : null;
    Integer gasFin = o.has("gasFin") ? o.getInt("gasFin") : null;
    Float odoIni = o.has("odoIni") ? (float) o.getDouble("odoIni") : null;
    Float odoFin = o.has("odoFin") ? (float) o.getDouble("odoFin") : null;
    return new Ride(id, end, name, km, movingSeconds, vmax, lat, lon, rpmMax, gasIni, gasFin, odoIni, odoFin);
  }

  /**
   * Runs on every index load and save. mkdirs does nothing when the folder already exists, and its
   * result is ignored.
   */
  public static File getRecordsDir(Context ctx) {
    File dir = new File(ctx.getFilesDir(), "recorridos");
    dir.mkdirs();
    return dir;
  }

  // ============================== Último estado del vehículo ==============================

  /** Guarda el último estado conocido en las preferencias "historial"; los nulos no se escriben. */
  public static void saveSnapshot(Context ctx, FuelSnapshot s) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    SharedPreferences.Editor ed =
        ctx.getSharedPreferences("historial", Context.MODE_PRIVATE).edit().putLong("t", s.time);
    // Null fields are skipped, which leaves any previously stored value for that key in place.
    if (s.odometer != null) ed.putFloat("odo", s.odometer);
    if (s.tankA != null) ed.putFloat("ta", s.tankA);
    if (s.tankB != null) ed.putFloat("tb", s.tankB);
    if (s.voltage != null) ed.putFloat("volt", s.voltage);
    if (s.fuel != null) ed.putInt("fuel", s.fuel);
    // Coordinates are stored as strings to keep double precision, since SharedPreferences has no
    // double type. Both are written together or neither is.
    if (s.lat != null && s.lon != null) {
      ed.putString("lat", s.lat.toString()).putString("lon", s.lon.toString());
    }
    ed.apply();
  }

  public static FuelSnapshot loadSnapshot(Context ctx) {
    Intrinsics.checkNotNullParameter(ctx, "ctx");
    SharedPreferences sp = ctx.getSharedPreferences("historial", Context.MODE_PRIVATE);
    Long t = sp.getLong("t", 0L);
    // A missing or zero timestamp makes the whole snapshot null, even if other keys exist.
    if (t <= 0) t = null;
    if (t == null) return null;
    String lat = sp.getString("lat", null);
    String lon = sp.getString("lon", null);
    return new FuelSnapshot(
        t, readOptionalFloat(sp, "odo"), readOptionalFloat(sp, "ta"), readOptionalFloat(sp, "tb"),
        sp.contains("fuel") ? sp.getInt("fuel", 0) : null,
        readOptionalFloat(sp, "volt"),
        lat != null ? StringsKt.toDoubleOrNull(lat) : null,
        lon != null ? StringsKt.toDoubleOrNull(lon) : null);
  }

  /**
   * contains tells an absent key apart from a stored 0, which getFloat with a default cannot do.
   */
  public static Float readOptionalFloat(SharedPreferences sp, String key) {
    return sp.contains(key) ? sp.getFloat(key, 0f) : null;
  }

  // ============================== Mantenimiento ==============================

  /** Pauta estándar con los intervalos guardados ("cada"/"ultimo"). */
  public static ArrayList<MaintenanceItem> loadMaintenance(Context ctx) {
    try {
      Object saved;
      try {
        // A missing or malformed mantenimiento.json falls into the inner catch, and every item
        // keeps its default values.
        JSONArray arr = new JSONArray(FilesKt.readText(new File(ctx.getFilesDir(), "mantenimiento.json"), Charsets.UTF_8));
        IntRange indices = RangesKt.until(0, arr.length());
        ArrayList objects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
        Iterator it = indices.iterator();
        while (it.hasNext()) {
          objects.add(arr.getJSONObject(((IntIterator) it).nextInt()));
        }
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(objects, 10));
        // Keyed by id, so a duplicate id keeps the later entry. Saved ids that are not in
        // DEFAULT_MAINTENANCE are never looked up.
        LinkedHashMap map = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        saved = map;
        for (Object e : objects) {
          JSONObject o = (JSONObject) e;
          map.put(o.getString("id"), o);
        }
      } catch (Throwable e) {
        saved = ResultKt.createFailure(e);
      }
      Map<String, JSONObject> savedById =
          (Map<String, JSONObject>) (saved instanceof Result.Failure ? MapsKt.emptyMap() : saved);
      Iterable defaults = DEFAULT_MAINTENANCE;
      ArrayList result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(defaults, 10));
      for (Object item : defaults) {
        MaintenanceItem m = (MaintenanceItem) item;
        JSONObject o = savedById.get(m.id);
        if (o != null) {
          int interval = m.interval;
          // cada replaces the default interval only when it is positive. For example, cada 0 or -5
          // keeps 3000 for aceite, and a missing key yields the default.
          Integer raw = o.optInt("cada", interval);
          Integer cada = raw > 0 ? raw : null;
          if (cada != null) interval = cada;
          // ultimo stays null when it is absent or stored as JSON null, and getMaintenanceStatus
          // then reports UNKNOWN.
          Float ultimo = o.has("ultimo") && !o.isNull("ultimo") ? (float) o.getDouble("ultimo") : null;
          m = MaintenanceItem.copy(m, interval, ultimo, 3);
        }
        result.add(m);
      }
      return result;
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /** Reemplaza el ítem con el mismo id y guarda id/cada/ultimo de toda la pauta. */
  public final synchronized void updateMaintenance(Context ctx, MaintenanceItem item) {
    try {
      Intrinsics.checkNotNullParameter(ctx, "ctx");
      // The update starts from the merged list, so the saved file always holds all four default
      // ids. An item whose id matches none of them is not written.
      ArrayList<MaintenanceItem> current = loadMaintenance(ctx);
      ArrayList<MaintenanceItem> items = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(current, 10));
      for (MaintenanceItem it : current) {
        items.add(Intrinsics.areEqual(it.id, item.id) ? item : it);
      }
      JSONArray arr = new JSONArray();
      for (MaintenanceItem m : items) {
        Float ultimo = m.last;
        arr.put(new JSONObject()
            .put("id", m.id)
            .put("cada", m.interval)
            .put("ultimo", ultimo != null ? (Object) Double.valueOf(ultimo) : JSONObject.NULL));
      }
      FilesKt.writeText(new File(ctx.getFilesDir(), "mantenimiento.json"), arr.toString(), Charsets.UTF_8);
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /** Km a cubrir hasta el próximo service (+-) y su estado. `null` = sin base todavía. */
  public static Pair<Integer, MaintenanceStatus> getMaintenanceStatus(MaintenanceItem m, Float odometer) {
    Intrinsics.checkNotNullParameter(m, "m");
    Float last = m.last;
    // Without a recorded service or a current odometer, no remaining distance can be computed.
    if (last == null || odometer == null) {
      return new Pair<>(null, MaintenanceStatus.UNKNOWN);
    }
    float lastVal = last;
    float odoVal = odometer;
    float interval = m.interval;
    // Remaining km = last + interval − odometer, rounded. With last 12000, interval 3000 and
    // odometer 14800 this gives 200. Since 200 ≤ 300 (10% of 3000), the status is SOON. At 15000
    // the result is 0, which is DUE.
    Integer remaining = Math.round(lastVal + interval - odoVal);
    MaintenanceStatus status;
    if (remaining <= 0) {
      status = MaintenanceStatus.DUE;
    } else if (remaining <= interval * 0.1f) {
      status = MaintenanceStatus.SOON;
    } else {
      status = MaintenanceStatus.OK;
    }
    return new Pair<>(remaining, status);
  }

  // Relanza cualquier excepción (también las de JSON) sin declararla.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Casting to the generic T lets checked exceptions leave methods that don't declare them. The
    // RuntimeException return type only exists so callers can write throw rethrow(t) and satisfy
    // flow analysis.
    throw (T) thrown;
  }
}
