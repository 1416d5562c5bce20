/*
 * Collects diagnostics: a bounded in-memory log of recent lines, a JSON report builder that adds
 * device, client and license fields plus that log, and two ways to deliver reports. submit drops
 * repeats, builds the report on the caller's thread and hands it to a single daemon worker.
 * savePending writes reports as files named by timestamp, and uploadPending sends them oldest name
 * first. While appContext is null, saving, uploading and the client fields are skipped. Shared
 * static state is guarded by synchronizing on the object it concerns.
 */
package app.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArrayDeque;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReporter {
    /**
     * Volatile so that a context set on one thread is seen by the worker and crash threads; each
     * method reads it once into a local.
     */
    public static volatile Context appContext;
    /**
     * Ring buffer of formatted log lines, written by logLine and read by buildReport; every access
     * locks on it.
     */
    public static final ArrayDeque<String> logger = new ArrayDeque<>(0);
    /**
     * SimpleDateFormat is not thread-safe, so each use is wrapped in synchronized on this
     * instance.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new LogThreadFactory());
    /**
     * Maps "area|msg" to the time that key was last accepted; submit uses it to drop repeats.
     */
    public static final HashMap<String, Long> recentReports = new HashMap<>();

    public static void report(String area, String msg, String detail) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        Intrinsics.checkNotNullParameter(detail, "detalle");
        submit(area, msg, detail, false);
    }

    public static void logLine(char level, String tag, String msg) {
        Intrinsics.checkNotNullParameter(msg, "msg");
        String time;
        synchronized (timeFormat) {
            time = timeFormat.format(new Date());
        }
        String line = time + " " + level + "/" + tag + ": " + msg;
        ArrayDeque<String> logSink = logger;
        synchronized (logSink) {
            // At 400 entries the oldest line is dropped before the new one is added, so the buffer
            // never holds more than 400.
            if (logSink.size() >= 400) {
                logSink.removeFirst();
            }
            logSink.addLast(line);
        }
    }

    public static JSONObject buildReport(String area, String msg, String detail) throws JSONException {
        Context context = appContext;
        String detailSection;
        // The detail is trimmed and cut to its first 6000 characters; a blank detail leaves the
        // section out.
        if (!StringsKt.isBlank(detail)) {
            detailSection = "== Detalle ==\n" + StringsKt.take(StringsKt.trim(detail).toString(), 6000) + "\n\n";
        } else {
            detailSection = "";
        }
        String h;
        ArrayDeque<String> logSink = logger;
        synchronized (logSink) {
            h = CollectionsKt.joinToString(logSink, "\n", "", "", -1, "...", null);
        }
        // The log gets what remains of 10960 after the detail section, at least 1000. For example,
        // a 2016-character section leaves 8944, and takeLast keeps the newest lines.
        int length = 10960 - detailSection.length();
        if (length < 1000) {
            length = 1000;
        }
        // With the largest possible detail section of 6016 characters, the trace totals 6016 + 26
        // + 4944 = 10986, so the 11000 cap below keeps it whole.
        String trace = detailSection + "== Últimos movimientos ==\n" + StringsKt.takeLast(h, length);
        JSONObject put = new JSONObject().put("hora", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).put("horaMs", System.currentTimeMillis()).put("area", StringsKt.take(area, 40)).put("msg", StringsKt.take(msg, 300));
        StringBuilder sb2 = new StringBuilder();
        sb2.append(Build.MANUFACTURER);
        sb2.append(" ");
        sb2.append(Build.MODEL);
        JSONObject put2 = put.put("telefono", StringsKt.take(sb2.toString(), 80)).put("android", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")").put("version", "2.0.12");
        String str6 = null;
        String string = context != null ? context.getSharedPreferences("dashride_lic", 0).getString("nombre", null) : null;
        JSONObject put3 = put2.put("cliente", StringsKt.take(string == null ? "" : string, 60));
        if (context != null) {
            // The license field is the stored token. With no token it becomes "prueba gratis" when
            // the "prueba" flag is set, otherwise it is empty.
            str6 = context.getSharedPreferences("dashride_lic", 0).getString("token", null);
            if (str6 == null) {
                str6 = context.getSharedPreferences("dashride_lic", 0).getBoolean("prueba", false) && context.getSharedPreferences("dashride_lic", 0).getString("token", null) == null ? "prueba gratis" : "";
            }
        }
        JSONObject put4 = put3.put("licencia", StringsKt.take(str6 == null ? "" : str6, 40)).put("traza", StringsKt.take(trace, 11000));
        Intrinsics.checkNotNullExpressionValue(put4, "put(...)");
        return put4;
    }

    /**
     * Returns without writing when appContext is null, so a report raised before the context is
     * set is not saved.
     */
    public static void savePending(JSONObject report) throws IOException {
        File file;
        Context context = appContext;
        if (context != null) {
            file = new File(context.getFilesDir(), "registros_pendientes");
            file.mkdirs();
        } else {
            file = null;
        }
        if (file == null) {
            return;
        }
        File[] listFiles = file.listFiles();
        // Files sort by name ascending, and dropLast(29) spares the last 29 names and deletes the
        // rest. With 35 files, the first 6 go, and the new file brings the total to 30.
        Iterator it = CollectionsKt.dropLast(listFiles != null ? ArraysKt.sortedWith(listFiles, new FileNameComparator(0)) : CollectionsKt.emptyList(), 29).iterator();
        while (it.hasNext()) {
            ((File) it.next()).delete();
        }
        // Named by the current milliseconds, so name order follows creation order for
        // uploadPending.
        File pending = new File(file, System.currentTimeMillis() + ".json");
        String text = report.toString();
        Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
        FilesKt.writeText(pending, text, Charsets.UTF_8);
    }

    /**
     * The repeat entry is recorded before the report is built or queued, so a report that fails
     * later still blocks repeats for the window. Anything thrown is caught and logged as a warning
     * and never reaches the caller.
     */
    public static void submit(String area, String msg, String detail, boolean urgent) {
        try {
            logLine('F', "FALLA", area + ": " + msg);
            String key = area + "|" + msg;
            long currentTimeMillis = System.currentTimeMillis();
            HashMap<String, Long> hashMap = recentReports;
            // The same report is sent at most once a minute when urgent, else once every ten minutes.
            synchronized (hashMap) {
                Long l = hashMap.get(key);
                // If a key is accepted at time t, a non-urgent repeat is dropped until t + 600000.
                // At that moment the stored time equals the cutoff, the > test fails and the
                // report goes through.
                if ((l == null ? Long.valueOf(0L) : l).longValue() > currentTimeMillis - (urgent ? 60000L : 600000L)) {
                    return;
                }
                hashMap.put(key, Long.valueOf(currentTimeMillis));
            }
            JSONObject copy = buildReport(area, msg, detail);
            // The task runs on the single daemon worker, so tasks execute one at a time in the
            // order they were submitted.
            executor.execute(new ReportUploadTask(urgent, area, copy));
        } catch (Throwable th) {
            Log.w("Registro", "no se pudo reportar: " + th);
        }
    }

    /**
     * Unreadable files are deleted. The first failed upload ends the pass and leaves that file and
     * all later ones for the next call.
     */
    public static void uploadPending() {
        File file;
        Context context = appContext;
        if (context != null) {
            file = new File(context.getFilesDir(), "registros_pendientes");
            file.mkdirs();
        } else {
            file = null;
        }
        if (file == null) {
            return;
        }
        File[] listFiles = file.listFiles();
        if (listFiles != null) {
            Iterator it = ((List) ArraysKt.sortedWith(listFiles, new FileNameComparator(1))).iterator();
            while (it.hasNext()) {
                File pending = (File) it.next();
                Object parsed;
                try {
                    Intrinsics.checkNotNull(pending);
                    parsed = new JSONObject(FilesKt.readText(pending, Charsets.UTF_8));
                } catch (Throwable th) {
                    parsed = ResultKt.createFailure(th);
                }
                if (parsed instanceof Result.Failure) {
                    parsed = null;
                }
                JSONObject report = (JSONObject) parsed;
                if (report == null) {
                    pending.delete();
                    continue;
                }
                if (!upload(report)) {
                    return;
                }
                pending.delete();
            }
        }
    }

    // Daily quota: at most 20 reports in total and 8 per area.
    public static boolean allowReport(Context context, String area) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("registro", 0);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // On the first call of a new day, the editor queues removal of every "area_" key and
        // resets "n". Both branches below reach apply, so these edits are always stored.
        if (!Intrinsics.areEqual(sharedPreferences.getString("dia", ""), today)) {
            ArrayList arrayList = new ArrayList();
            for (Object key : sharedPreferences.getAll().keySet()) {
                String name = (String) key;
                Intrinsics.checkNotNull(name);
                if (StringsKt.startsWith(name, "area_", false)) {
                    arrayList.add(key);
                }
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                edit.remove((String) it.next());
            }
            edit.putInt("n", 0);
        }
        // Reads still see the stored values, not the queued edits, so on a new day sameDay is
        // false and both counts start from 0.
        boolean sameDay = Intrinsics.areEqual(sharedPreferences.getString("dia", ""), today);
        int areaCount = 0;
        int total = sameDay ? sharedPreferences.getInt("n", 0) : 0;
        if (sameDay) {
            areaCount = sharedPreferences.getInt("area_".concat(area), 0);
        }
        // For example, after 20 reports today, or 8 for this area, it refuses without counting.
        // Otherwise it stores today's date and increments both counters.
        if (total >= 20 || areaCount >= 8) {
            edit.apply();
            return false;
        }
        edit.putString("dia", today).putInt("n", total + 1).putInt("area_".concat(area), areaCount + 1).apply();
        return true;
    }

    /**
     * Returns false without sending when appContext is null. Authentication, JSON and network
     * errors are logged and also give false.
     */
    public static boolean upload(JSONObject report) {
        Object result;
        try {
            Context context = appContext;
            if (context == null) {
                return false;
            }
            AuthSession session = LicenseRemote.primary.authenticate(context);
            // Parsing the text builds a separate object, so adding "uid" leaves the caller's
            // report unchanged.
            String h = new JSONObject(report.toString()).put("uid", session.uid).toString();
            Intrinsics.checkNotNullExpressionValue(h, "toString(...)");
            // Adds a server timestamp field by dropping the closing brace: {"a":1,"uid":"u"}
            // becomes {"a":1,"uid":"u","ts":{".sv":"timestamp"}}.
            String body = StringsKt.dropLast(h, 1).concat(",\"ts\":{\".sv\":\"timestamp\"}}");
            String idToken = session.idToken;
            Intrinsics.checkNotNullParameter(body, "body");
            // The ID token goes in the auth query parameter. The response text is trimmed and
            // discarded, so any reply that does not throw counts as success.
            StringsKt.trim(LicenseRemote.sendRequest("POST", "https://crash-reports.example/registros.json?auth=".concat(idToken), body)).toString();
            result = Boolean.TRUE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error != null) {
            Log.w("Registro", "no se pudo subir: " + error);
        }
        Boolean fallback = Boolean.FALSE;
        return (Boolean) (result instanceof Result.Failure ? fallback : result);
    }
}
