/*
 * Runs the phone side of a bike dashboard session as process-wide static state. It joins the
 * paired bike's Wi-Fi and opens the board link, and it filters incoming locations into a smoothed
 * GpsFix. On each updateRoute tick it matches that position to the active route, updates trip
 * statistics, draws a map frame and sends it to the board as H.264 video or as JPEG. One
 * MutableStateFlow of BikeState is the shared surface, and every writer replaces its value in a
 * compareAndSet retry loop, so an update that races another is retried rather than lost.
 * startSession starts the foreground service, location updates and the frame-loop thread. The
 * mirroring modes (command-client app casting, an AndroidAutoSession, a ScreenMirror) take over
 * the display and stop map streaming, and stopSession and the stop and end methods unwind them.
 */
package app.bike;

import app.cache.TileCache;
import app.common.ContextTask;
import app.dashride.util.DashRideUtils;
import app.download.CrashReporter;
import app.download.LicenseRemote;
import app.download.TrackingTask;
import app.geocoding.ActiveRoute;
import app.geocoding.GpsFix;
import app.geocoding.LatLng2;
import app.geocoding.Maneuver;
import app.geocoding.Maneuver2;
import app.geocoding.NavState;
import app.geocoding.OrientationTracker;
import app.geocoding.Place;
import app.geocoding.Prediction;
import app.geocoding.TrackState;
import app.map.grab.MapOverlayRenderer;
import app.map.grab.MapSettings;
import app.map.grab.VectorMapGrabber;
import app.map.grab.VectorMapTask;
import app.net.StepViews;
import app.notify.ConnectionNotifier;
import app.pairing.BikeDevice;
import app.sidesheet.MapUtils;
import app.lambdas.IndexedCallback;
import app.lambdas.IndexedTask;
import app.lambdas.IndexedThunk;
import protocol.VehicleData;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import androidx.core.content.ContextCompat;

import com.fenvanor.dashride.link.BikeService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.text.StringsKt;

public final class BikeConnection {
    /**
     * Route used for matching in updateRoute; null means no guidance. Teardown paths such as
     * disconnect and launchRemoteApp2 check it to decide whether the bike service or location
     * updates must keep running.
     */
    public static volatile ActiveRoute navigator;
    /**
     * Set only after requestHandshake's request to the board returns without throwing. Map frames
     * go to the board only while it is true; disconnect, launchRemoteApp2 and startAndroidAuto
     * clear it when they take the display.
     */
    public static volatile boolean streaming;
    public static volatile ScreenMirror bridge;
    /**
     * Wall-clock time of the last reroute launch; updateRoute starts another RouteTask only once
     * 12 s have passed since it.
     */
    public static long lastRerouteMs;
    /**
     * Zero while the route is followed; otherwise the wall-clock time the current off-route
     * stretch began, which drives the 3 s reroute delay.
     */
    public static long offRouteSinceMs;
    /**
     * Wall-clock start of the trip; the arrival summary measures its duration from this value.
     */
    public static long tripStart;
    /**
     * Distance travelled in kilometres, built up from position deltas in updateRoute.
     */
    public static double tripDistance;
    /**
     * Highest speed seen, in km/h, ignoring readings of 70 m/s or more.
     */
    public static float maxSpeed;
    /**
     * Previous accepted position paired with its elapsed-realtime time in ms; updateRoute adds the
     * distance from it to tripDistance.
     */
    public static Pair lastFix;
    /**
     * Arrival summary, built on the first tick that reports arrival and reused on every later
     * tick.
     */
    public static String arrivalText;
    public static volatile long sessionStartMs;
    public static volatile boolean connecting;
    public static volatile long lastRetryMs;
    public static volatile MirrorEncoder videoSession;
    public static PowerManager.WakeLock wakeLock;
    public static volatile CommandClient client;
    /**
     * Set when listApps cannot create a CommandClient; the next successful listApps call clears
     * it.
     */
    public static volatile boolean clientFailed;
    public static volatile Function1 stateListener;
    /**
     * Number of successful board connects in this process, reported by getDiagnostics.
     */
    public static volatile int openConnections;
    public static volatile int videoFrames;
    public static volatile int sendErrors;
    public static volatile int idleFps = 8;
    /**
     * Frame rate chosen by the last updateRoute tick: 20, 8 or 3.
     */
    public static volatile int fps = 20;
    public static Context appContext;
    /**
     * Set by markStopped and stopSession and cleared by listApps.
     */
    public static volatile boolean userStopped;
    public static MapOverlayRenderer mapRenderer;
    public static volatile VectorMapGrabber mapView;
    public static volatile boolean overlayShown;
    public static volatile AndroidAutoSession androidAuto;
    public static volatile boolean mapVisible;
    public static MirrorRenderer mirrorRenderer;
    public static volatile boolean navigating;
    public static WifiManager.WifiLock wifiLock;
    /**
     * Counts vector-map stalls. The first stall only flips altDrawMode; any later stall switches
     * to the fallback map.
     */
    public static int mapRetries;
    public static volatile int retryCount;
    /**
     * Once set, updateRoute drops the vector map for good, and the overlay renderer draws without
     * a map bitmap.
     */
    public static volatile boolean mapFallback;
    /**
     * Read and cleared by connect, which reopens the AndroidAutoSession path on its own thread
     * after a reconnect when no session or encoder is alive.
     */
    public static volatile boolean reopenAndroidAuto;
    /** Music was playing when Android Auto dropped, so it is resumed once Android Auto is back. */
    public static volatile boolean paused;
    public static StepViews wifiConnector;
    public static volatile boolean closing;
    public static volatile BikeConnection2 connection;
    public static Object holder;
    public static volatile Network network;
    /**
     * Share of the board height taken by the status bar in the AndroidAutoSession layout, for
     * example 36 / 352 on a 352-pixel screen.
     */
    public static volatile float barFraction;
    public static volatile boolean dashLoopStarted;
    /**
     * Set when startAndroidAuto starts the status-bar thread and cleared by endAndroidAuto.
     */
    public static volatile boolean pendingStart;
    /**
     * Position of the last accepted GpsFix; updateRoute falls back to it as the camera target when
     * there is no prediction and no on-route snap.
     */
    public static volatile LatLng2 lastPos;
    /**
     * Last known travel bearing in degrees. updateRoute uses it when no route bearing applies.
     */
    public static volatile float lastHeading;
    public static volatile MapEncoder videoMap;
    public static volatile GpsFix lastGpsFix;
    /**
     * Once set, every later tick sends JPEG frames instead of H.264 for the rest of the process.
     */
    public static volatile boolean h264Disabled;
    /**
     * Smoothed map bearing in degrees, kept in the range 0 to 360. updateRoute eases it toward the
     * target heading; onLocation copies lastHeading into it while no route is active.
     */
    public static volatile float displayBearing;
    /**
     * Counts H.264 draw failures; at three, h264Disabled is set.
     */
    public static volatile int h264Failures;
    /**
     * Number of accepted dashboard-to-GPS speed samples. It is restored from the "n" preference,
     * and calibrated speed is used only from 15 samples on.
     */
    public static int calibrationCount;
    /**
     * Camera centre frozen while the bike is stopped, so small GPS wander does not move the map;
     * null while moving.
     */
    public static volatile LatLng2 snapPoint;
    /**
     * Compass-based heading source. onLocation corrects its azimuth from GPS bearings, and
     * stopNavigation unregisters and resets it.
     */
    public static OrientationTracker headingFilter;
    public static final BikeConnection INSTANCE = new BikeConnection();
    /**
     * Counters for frames sent, bytes and send time, accumulated per map frame in updateRoute.
     */
    public static final ConnStats stats;
    /**
     * Draw mode handed to each new VectorMapGrabber; updateRoute flips it after the first stall.
     */
    public static volatile boolean altDrawMode;
    /**
     * Location filter state shared across onLocation calls: the last accepted GpsFix, the smoothed
     * lat/lng with its variance, heading, and the times of the last precise and fused readings.
     */
    public static final TrackState gpsFilter;
    /**
     * Learned ratio of GPS speed to dashboard speed; updateRoute multiplies the dashboard speed by
     * it once calibration has enough samples.
     */
    public static double speedScale;
    /**
     * Lazily created SharedPreferences holding the speed calibration under the keys "n" and "k".
     */
    public static final Lazy prefs;
    /**
     * Single-thread executor, so notifications queued by sendNotification reach the board one at a
     * time, in submission order.
     */
    public static final ExecutorService worker;
    /**
     * Holds the current BikeState. Every write goes through a compareAndSet loop so that
     * concurrent writers retry instead of overwriting each other; state is the read-only view
     * handed out.
     */
    public static final MutableStateFlow<BikeState> stateRef;
    public static final StateFlow<BikeState> state;
    public static volatile String lastMessage;
    /**
     * Reconnect backoff in ms. connect and startSession reset it to 3000.
     */
    public static volatile long retryDelayMs;
    public static volatile String lastError;
    public static final MutableStateFlow<Boolean> pendingRef;
    public static final StateFlow<Boolean> pending;
    public static volatile String pendingTitle;
    public static volatile String pendingText;
    /**
     * Single listener instance for every provider, so one removeUpdates call in
     * stopLocationUpdates or startLocationUpdates drops all registrations.
     */
    public static final LocationHandler locationListener;

    static {
        ConnStats connStats = new ConnStats();
        // Wall-clock start of the statistics window.
        connStats.startedAt = System.currentTimeMillis();
        stats = connStats;
        altDrawMode = true;
        TrackState trackState = new TrackState();
        // A large negative starting time makes the "time minus last below 3000 or 10000 ms" checks
        // in onLocation false for the first readings without overflowing the subtraction.
        trackState.lastPreciseMs = -4611686018427387904L;
        trackState.lastFusedMs = -4611686018427387904L;
        // A negative variance marks the position filter as unseeded, so onLocation's first
        // accepted reading sets lat/lng directly instead of blending.
        trackState.variance = -1.0;
        gpsFilter = trackState;
        speedScale = 1.0;
        prefs = LazyKt.lazy(BikeTask.PREFS);
        worker = Executors.newSingleThreadExecutor();
        // Starting state: the "Desconectado" message with every flag false and every optional part
        // null.
        BikeState initial = new BikeState("Desconectado", false, false, false, null, null, null, null, false, null, 0.0F,
                null, null, null, false, null, null, false, null);
        stateRef = StateFlowKt.MutableStateFlow(initial);
        state = stateRef;
        lastMessage = "";
        // Starting reconnect delay; connect and startSession restore this value.
        retryDelayMs = 3000L;
        lastError = "";
        pendingRef = StateFlowKt.MutableStateFlow(Boolean.FALSE);
        pending = pendingRef;
        pendingTitle = "";
        pendingText = "";
        locationListener = new LocationHandler();
    }

    /**
     * Ends route guidance. It detaches the OrientationTracker from the sensor manager and zeroes
     * its azimuth, timestamp, gravity flag, heading and sample count, so the next session
     * calibrates from scratch. It then drops the navigator and publishes the new state. If the map
     * is not on the dash, a BoardPollTask in mode 3 runs on its own thread; if the session is no
     * longer wanted, the bike service and location updates stop as well.
     */
    public static void stopNavigation() {
        OrientationTracker tracker = headingFilter;
        if (tracker != null) {
            tracker.getSensorManager().unregisterListener(tracker);
            tracker.setAzimuth(null);
            tracker.setLastTimestamp(0L);
            tracker.setGravityReady(false);
            tracker.setHeading(0.0F);
            tracker.setSampleCount(0);
        }
        // With navigator null, updateRoute builds no NavState, and onLocation again copies
        // lastHeading into displayBearing.
        navigator = null;
        MutableStateFlow<BikeState> flow = stateRef;
        BikeState current;
        // Reintenta hasta que el estado se actualice sin carreras.
        do {
            current = flow.getValue();
        } while (!flow.compareAndSet(current, BikeState.copy(current, null, false, false, false, null, null, null, null,
                false, null, 0.0F, null, null, null, false, null, null, false, null, 524239)));
        // Reads the flow again after the update, so the check sees the value just installed.
        if (!stateRef.getValue().mapOnDash) {
            BikeConnection2 board = connection;
            if (board != null) {
                ThreadsKt.thread(true, false, null, null, -1, new BoardPollTask(board, 3));
            }
        }
        if (!stateRef.getValue().wanted) {
            stopBikeService();
        }
    }

    /**
     * Opens a link to the board at the device's host and port over the given Network. It does
     * nothing when a connected link already exists. On success it stores the link, publishes a
     * connected state, resets the backoff and restores whichever display mode was active before a
     * drop. On any Exception it shows a retrying message and, if the session is still wanted,
     * starts RETRY_CONNECT on its own thread.
     */
    public static final void connect(BikeDevice device, Network network) {
        BikeConnection2 existing = connection;
        if (existing == null || !existing.connected) {
            BikeConnection2 board = new BikeConnection2(device.host, device.port);
            try {
                board.connect(network);
                // The field is set only after board.connect returns, so a failed attempt leaves
                // the previous link in place.
                connection = board;
                openConnections++;
                board.listener = BikeTask.CONNECTION_LISTENER;
                MutableStateFlow<BikeState> flow = stateRef;
                BikeState current;
                do {
                    current = flow.getValue();
                } while (!flow.compareAndSet(current, BikeState.copy(current, "Conectado a " + device.ssid, true, false,
                        false, null, null, null, null, false, null, 0.0F, null, null, null, false, null, null, false,
                        null, 524220)));
                ConnectionNotifier.INSTANCE.onConnected(appContext);
                // A successful connect resets the backoff, so the next drop retries after 3 s
                // again.
                retryDelayMs = 3000L;
                lastRetryMs = 0L;
                // Only a non-blank license name is sent as a notification. A blank one counts as
                // absent, and a send failure is swallowed so it cannot abort the connect.
                String name = appContext.getSharedPreferences("dashride_lic", 0).getString("nombre", null);
                if (name != null && StringsKt.isBlank(name)) {
                    name = null;
                }
                if (name != null) {
                    try {
                        String packageName = appContext.getPackageName();
                        board.sendNotification(packageName, "DashRide", "Licencia de " + name);
                    } catch (Throwable ignored) {
                    }
                }
                // pausedClient stays non-null only when a CommandClient exists and the state says
                // mirroring, which marks that command-client mirroring was running before the
                // drop.
                CommandClient pausedClient = client;
                if (pausedClient == null || !stateRef.getValue().mirroring) {
                    pausedClient = null;
                }
                // Map streaming restarts only when no mirroring of any kind is alive and either
                // the map is wanted on the dash or a route is active.
                if (pausedClient == null && androidAuto == null && videoSession == null
                        && (stateRef.getValue().mapOnDash || navigator != null)) {
                    requestHandshake();
                }
                Map info;
                // A failure reading device info counts the same as having none; the connect still
                // succeeds.
                try {
                    info = board.readDeviceInfo();
                } catch (Throwable t) {
                    info = null;
                }
                if (info != null) {
                    MutableStateFlow<BikeState> flow1 = stateRef;
                    BikeState current1;
                    do {
                        current1 = flow1.getValue();
                    } while (!flow1.compareAndSet(current1, BikeState.copy(current1, null, false, false, false, null,
                            null, null, null, false, null, 0.0F, null, null, null, false, null, info, false, null,
                            458751)));
                }
                // With a ScreenMirror present, the clock is re-synced (errors ignored) and the
                // mirror asks for a sync frame, so the board gets a full picture after
                // reconnecting.
                ScreenMirror mirror = bridge;
                if (mirror != null) {
                    try {
                        board.syncClock();
                    } catch (Throwable ignored) {
                    }
                    mirror.requestSyncFrame();
                }
                if (androidAuto == null && videoSession == null) {
                    // The flag is cleared before the reopen thread starts, so a later reconnect
                    // does not reopen the session a second time.
                    if (reopenAndroidAuto) {
                        reopenAndroidAuto = false;
                        CrashReporter.logLine('W', "Bike", "reconectado: vuelvo a abrir Android Auto");
                        Log.w("Bike", "reconectado: vuelvo a abrir Android Auto", null);
                        ThreadsKt.thread(true, true, null, "aa-volver", -1, BikeTask.REOPEN_ANDROID_AUTO);
                    }
                } else {
                    CrashReporter.logLine('W', "Bike", "reconectado: vuelvo a pedir el modo espejo para Android Auto");
                    Log.w("Bike", "reconectado: vuelvo a pedir el modo espejo para Android Auto", null);
                    try {
                        board.syncClock();
                    } catch (Throwable ignored) {
                    }
                }
                // Command-client mirroring is resumed by re-syncing the clock and sending "KEY" to
                // the saved client, each step ignoring its own failure.
                if (pausedClient != null) {
                    CrashReporter.logLine('W', "Bike",
                            "reconectado: vuelvo a pedir el modo espejo para \u00abPantalla apagada\u00bb");
                    Log.w("Bike", "reconectado: vuelvo a pedir el modo espejo para \u00abPantalla apagada\u00bb", null);
                    try {
                        board.syncClock();
                    } catch (Throwable ignored) {
                    }
                    try {
                        CommandClient.sendWithDefaults(pausedClient, "KEY", false, 6);
                    } catch (Throwable ignored) {
                    }
                }
                // Starts a daemon thread named "vehicle-poll" running BoardPollTask in mode 2,
                // then POST_CONNECT on another thread.
                ThreadsKt.thread(true, true, null, "vehicle-poll", -1, new BoardPollTask(board, 2));
                ThreadsKt.thread(true, false, null, null, -1, BikeTask.POST_CONNECT);
            } catch (Exception e1) {
                CrashReporter.logLine('W', "Bike", "connect" + " \u2014 " + e1);
                Log.w("Bike", "connect", e1);
                CrashReporter.report("Moto", "No se pudo conectar con el tablero: ".concat(e1.getClass().getSimpleName()), "");
                MutableStateFlow<BikeState> flow = stateRef;
                BikeState current;
                do {
                    current = flow.getValue();
                } while (!flow.compareAndSet(current, BikeState.copy(current, "No responde el tablero, reintentando\u2026",
                        false, false, false, null, null, null, null, false, null, 0.0F, null, null, null, false, null,
                        null, false, null, 524284)));
                // A retry is scheduled only while the session is wanted, so a connect that fails
                // after the user stopped does not loop.
                if (stateRef.getValue().wanted) {
                    ThreadsKt.thread(true, false, null, null, -1, BikeTask.RETRY_CONNECT);
                }
            }
        }
    }

    /**
     * Runs one map and navigation tick. It derives a speed, matches the latest GpsFix to the
     * route, updates rerouting and trip statistics, chooses a camera centre, a bearing and a frame
     * rate, draws and sends the map frame, then publishes the NavState and preview. tick only
     * affects whether the new frame becomes the preview, on even ticks.
     */
    public static final void updateRoute(int tick) {
        GpsFix fix = lastGpsFix;
        ActiveRoute route = navigator;
        // Calibration is loaded from preferences only while the in-memory count is zero and a
        // stored count exists. If nothing is stored, the lookup repeats on every tick until
        // samples accumulate.
        if (calibrationCount == 0) {
            Lazy prefsLazy = prefs;
            if (((SharedPreferences) prefsLazy.getValue()).getInt("n", 0) > 0) {
                calibrationCount = ((SharedPreferences) prefsLazy.getValue()).getInt("n", 0);
                speedScale = ((SharedPreferences) prefsLazy.getValue()).getFloat("k", 1.0F);
            }
        }
        VehicleData vehicle = stateRef.getValue().vehicle;
        Integer bikeKmh;
        double bikeSpeed;
        Double calibratedSpeed;
        // Dashboard speed is used only when the vehicle data is at most 3 s old, carries speedKmh,
        // and is 70 m/s or less once converted. For example, 90 km/h becomes 25 m/s, which passes.
        if (vehicle != null && System.currentTimeMillis() - vehicle.timestamp <= 3000L
                && (bikeKmh = vehicle.speedKmh) != null && !((bikeSpeed = bikeKmh.intValue() / 3.6) > 70.0)) {
            // Calibra la velocidad del tablero contra la del GPS.
            if (fix != null && fix.reliable && SystemClock.elapsedRealtime() - fix.time < 1500L) {
                float gpsSpeed = fix.speed;
                // Calibration needs a reliable GPS reading under 1.5 s old and both speeds clearly
                // above walking pace (GPS over 5 m/s, dashboard over 4 m/s), so noise near
                // standstill is kept out.
                if (gpsSpeed > 5.0F && bikeSpeed > 4.0) {
                    double ratio = gpsSpeed / bikeSpeed;
                    // The ratio is kept only between 0.6 and 1.5. For example, GPS 20 m/s against
                    // dashboard 72 km/h (20 m/s) gives 1.0, which is accepted.
                    if (0.6 <= ratio && ratio <= 1.5) {
                        int count = calibrationCount;
                        // The first sample sets the scale outright; later samples blend in at 10%.
                        // With the scale at 1.0 and a ratio of 1.1, the new scale is 1.01.
                        speedScale = count != 0 ? ratio * 0.1 + speedScale * 0.9 : ratio;
                        // Every tenth accepted sample persists the count and scale, so a restart
                        // resumes the calibration.
                        if ((calibrationCount = count + 1) % 10 == 0) {
                            ((SharedPreferences) prefs.getValue()).edit().putInt("n", calibrationCount)
                                    .putFloat("k", (float) speedScale).apply();
                        }
                    }
                }
            }
            // Below 15 samples the calibrated speed stays null and the GPS speed is used
            // everywhere instead.
            calibratedSpeed = calibrationCount >= 15 ? Double.valueOf(bikeSpeed * speedScale) : null;
        } else {
            calibratedSpeed = null;
        }
        boolean fixFresh = fix != null && SystemClock.elapsedRealtime() - fix.time < 3000L;
        double mapSpeed = 0.0;
        // Moving means above 2.5 m/s, using the calibrated speed, else the GPS speed, else zero.
        boolean moving = (calibratedSpeed != null ? calibratedSpeed.doubleValue() : fix != null ? fix.speed : 0.0) > 2.5;
        OrientationTracker tracker = headingFilter;
        Float compassHeading;
        // The compass heading is used only while moving, because the azimuth is unreliable at
        // standstill.
        if (tracker == null || (compassHeading = tracker.getAzimuth()) == null || !moving) {
            compassHeading = null;
        }
        int frameRate;
        NavState nav;
        if (route != null && fix != null) {
            GpsFix current;
            // When the compass has a heading, it replaces the GPS bearing in a copy of the reading
            // used for matching.
            if (compassHeading != null) {
                current = new GpsFix(fix.position, fix.accuracy, fix.speed, compassHeading, fix.time, fix.reliable);
            } else {
                current = fix;
            }
            long lastTime = route.lastFixTime;
            long time = current.time;
            // A reading with the same time as the last match reuses the cached state instead of
            // matching again.
            if (time == lastTime && (nav = route.lastState) != null) {
                frameRate = 20;
            } else {
                boolean newFix = time != lastTime;
                route.lastFixTime = time;
                List points = route.points;
                int size = points.size();
                LatLng2 position = current.position;
                if (size >= 2) {
                    float accuracy = current.accuracy;
                    // A rough reading (accuracy over 30 m) while the last state was on route keeps
                    // that state, so one poor sample cannot pull the match away.
                    if (accuracy > 30.0F && (nav = route.lastState) != null && !nav.offRoute) {
                        frameRate = 20;
                    } else {
                        float speed = current.speed;
                        Float heading = current.bearing;
                        // The travel heading is used for matching only above 3 m/s; below that,
                        // segment direction is not scored.
                        if (heading == null || !(speed > 3.0F)) {
                            heading = null;
                        }
                        int bestIndex = route.index;
                        LatLng2 bestPoint = (LatLng2) points.get(bestIndex);
                        double progress = route.progress;
                        // The search runs from 3 segments behind the current index to 80 ahead,
                        // capped at the last point. maxJump is at least 150 m, or 12 s of travel
                        // at the current speed; 20 m/s gives 240 m.
                        int index = Math.max(0, route.index - 3);
                        int end = Math.min(points.size() - 1, route.index + 80);
                        double maxJump = Math.max(150.0, speed * 12.0);
                        double bestScore = Double.MAX_VALUE;
                        double bestDistance = Double.MAX_VALUE;
                        double[] bearings;
                        // Busca el tramo más cercano; penaliza rumbos opuestos y saltos de avance.
                        while (true) {
                            bearings = route.bearings;
                            if (index >= end) {
                                break;
                            }
                            LatLng2 start = (LatLng2) points.get(index);
                            int next = index + 1;
                            LatLng2 stop = (LatLng2) points.get(next);
                            double startLat = start.lat;
                            // Longitudes are scaled by the cosine of the segment start's latitude,
                            // so the projection treats degrees of latitude and longitude as
                            // roughly equal distances.
                            double cos = Math.cos(Math.toRadians(startLat));
                            double startX = start.lon * cos;
                            double stopX = stop.lon * cos;
                            double positionX = position.lon * cos;
                            double dx = stopX - startX;
                            double dy = stop.lat - startLat;
                            double lengthSq = dy * dy + dx * dx;
                            double fraction;
                            // A zero-length segment projects onto its start, which avoids dividing
                            // by zero.
                            if (lengthSq == 0.0) {
                                fraction = 0.0;
                            } else {
                                // The fraction is clamped to 0 to 1, so the projected point stays
                                // on the segment rather than on its extension.
                                fraction = RangesKt.coerceIn(((position.lat - startLat) * dy + (positionX - startX) * dx) / lengthSq,
                                        0.0, 1.0);
                            }
                            LatLng2 segmentStart = (LatLng2) points.get(index);
                            LatLng2 segmentEnd = (LatLng2) points.get(next);
                            double endLat = segmentEnd.lat;
                            double beginLat = segmentStart.lat;
                            double endLng = segmentEnd.lon;
                            double beginLng = segmentStart.lon;
                            LatLng2 projected = new LatLng2((endLat - beginLat) * fraction + beginLat,
                                    (endLng - beginLng) * fraction + beginLng);
                            double distance = MapUtils.distance(position, projected);
                            double[] cumulative = route.cumulative;
                            double startDistance = cumulative[index];
                            double segmentLength = cumulative[next] - startDistance;
                            // along is the route distance at the projected point, read from the
                            // cumulative distance table plus the share of this segment.
                            double along = fraction * segmentLength + startDistance;
                            double score;
                            if (heading != null && segmentLength > 3.0) {
                                float headingValue = heading;
                                // The expression gives the signed angle difference between -180
                                // and 180. Segment bearing 10 against heading 200 gives (10 - 200
                                // + 540) % 360 - 180 = 170, which is over 140, so 30 m is added as
                                // a penalty for facing the opposite way.
                                if (Math.abs(((float) bearings[index] - headingValue + 540.0F) % 360.0F - 180.0F) > 140.0F) {
                                    score = 30 + distance;
                                } else {
                                    score = distance;
                                }
                            } else {
                                score = distance;
                            }
                            double currentProgress = route.progress;
                            // A candidate further ahead than maxJump costs 40 more, and one more
                            // than 30 m behind the current progress costs 20 more, so the match
                            // does not hop to a parallel or looping part of the route.
                            if (along - currentProgress > maxJump) {
                                score += (double) 40;
                            }
                            if (along < currentProgress - 30) {
                                score += (double) 20;
                            }
                            // When a candidate loses, along is reset to progress, so after the
                            // loop progress holds the route distance of the best candidate.
                            if (score < bestScore) {
                                bestDistance = distance;
                                bestPoint = projected;
                                bestScore = score;
                                bestIndex = index;
                            } else {
                                along = progress;
                            }
                            index = next;
                            progress = along;
                        }
                        frameRate = 20;
                        List maneuvers = route.route.maneuvers;
                        boolean nearTurn = false;
                        // A turn counts as near when any maneuver other than DEPART or STRAIGHT
                        // lies within 45 m. The off-route threshold is then widened, because
                        // corner cutting looks like leaving the route.
                        if (!(maneuvers instanceof Collection) || !maneuvers.isEmpty()) {
                            for (Object item : maneuvers) {
                                Maneuver2 maneuver = (Maneuver2) item;
                                Maneuver type = maneuver.maneuver;
                                if (type != Maneuver.DEPART && type != Maneuver.STRAIGHT
                                        && MapUtils.distance(maneuver.position, position) < 45.0) {
                                    nearTurn = true;
                                    break;
                                }
                            }
                        }
                        // Threshold is twice the accuracy, clamped between 30 and 80 m, plus 15
                        // near a turn. Accuracy 10 gives 30 m; accuracy 25 near a turn gives 65 m.
                        double threshold = RangesKt.coerceIn(accuracy * 2.0, 30.0, 80.0) + (nearTurn ? 15.0 : 0.0);
                        // Only new readings change the count. It grows above the threshold, resets
                        // below 80% of it, and stays put in between, which adds hysteresis.
                        if (newFix) {
                            if (bestDistance > threshold) {
                                route.offRouteCount++;
                            } else if (bestDistance < 0.8 * threshold) {
                                route.offRouteCount = 0;
                            }
                        }
                        // Off route needs three counted readings beyond the threshold in a row.
                        boolean offRoute = route.offRouteCount >= 3;
                        boolean onRoute = !offRoute && bestDistance <= threshold;
                        // Only an on-route match advances index and progress. Otherwise progress
                        // stays where it was and lastMatched is cleared, so the prediction stops
                        // extrapolating from it.
                        if (onRoute) {
                            route.index = bestIndex;
                            route.progress = progress;
                            route.lastMatched = current;
                            route.matchedProgress = progress;
                        } else {
                            route.lastMatched = null;
                        }
                        if (onRoute) {
                            position = bestPoint;
                        }
                        // On route, the state uses the snapped point and segment bearing. Off
                        // route, it keeps the raw position and the previous progress, and still
                        // reports the nearest route point.
                        nav = route.buildState(current, bestIndex, position, !onRoute ? route.progress : progress,
                                bestDistance, offRoute, onRoute ? Double.valueOf(bearings[bestIndex]) : null,
                                onRoute ? position : bestPoint);
                    }
                } else {
                    // With fewer than two points there is nothing to match: the last point, if
                    // any, becomes the shown position, and a zero-progress state is built.
                    LatLng2 last = (LatLng2) CollectionsKt.lastOrNull(points);
                    if (last != null) {
                        position = last;
                    }
                    nav = route.buildState(current, 0, position, 0.0, 0.0, false, null, position);
                    frameRate = 20;
                }
            }
        } else {
            frameRate = 20;
            nav = null;
        }
        if (nav != null) {
            long now = System.currentTimeMillis();
            // Rerouting needs a destination, 3 s continuously off route, and 12 s since the last
            // reroute. Each launch records its time so the next one waits.
            if (!nav.offRoute) {
                offRouteSinceMs = 0L;
            } else {
                if (offRouteSinceMs == 0L) {
                    offRouteSinceMs = now;
                }
                Place destination = stateRef.getValue().destination;
                if (destination != null && now - offRouteSinceMs > 3000L && now - lastRerouteMs > 12000L) {
                    lastRerouteMs = now;
                    ThreadsKt.thread(true, false, null, null, -1, new RouteTask(destination, 0));
                }
            }
            // Trip statistics update only until arrival.
            if (!nav.arrived && fix != null) {
                LatLng2 position = fix.position;
                long time = fix.time;
                float speed;
                if (calibratedSpeed != null) {
                    speed = (float) calibratedSpeed.doubleValue();
                } else {
                    speed = fix.speed;
                }
                Pair previous = lastFix;
                if (previous != null) {
                    Number previousTime = (Number) previous.getSecond();
                    if (time > previousTime.longValue()) {
                        double moved = MapUtils.distance((LatLng2) previous.getFirst(), position);
                        // Moves of 2 m or less, and moves implying 70 m/s or more, are skipped as
                        // noise. Distance is added in km, so 30 m over 1 s adds 0.03.
                        if (moved > 2.0 && moved / ((time - previousTime.longValue()) / 1000.0) < 70.0) {
                            tripDistance = moved / 1000 + tripDistance;
                        }
                    }
                }
                // maxSpeed is kept in km/h; speed is in m/s, so 25 m/s records 90.
                if (speed < 70.0F) {
                    maxSpeed = Math.max(maxSpeed, speed * 3.6F);
                }
                lastFix = new Pair(position, Long.valueOf(time));
            }
            if (nav.arrived) {
                String summary = arrivalText;
                if (summary == null) {
                    // Duration is at least one minute, which avoids dividing by zero. The average
                    // is km divided by hours: 12.5 km in 30 minutes gives 25 km/h, and 75 minutes
                    // prints as "1 h 15 min".
                    long minutes = Math.max(1L, (System.currentTimeMillis() - tripStart) / 60000);
                    int average = (int) (tripDistance / (minutes / 60.0));
                    Locale locale = Locale.getDefault();
                    Double distance = tripDistance;
                    String duration;
                    if (minutes >= 60L) {
                        long perHour = 60;
                        duration = minutes / perHour + " h " + minutes % perHour + " min";
                    } else {
                        duration = minutes + " min";
                    }
                    summary = String.format(locale,
                            "Has llegado \u00b7 %.1f km en %s \u00b7 promedio %d km/h \u00b7 m\u00e1x %d km/h",
                            Arrays.copyOf(new Object[]{distance, duration, Integer.valueOf(average),
                                    Integer.valueOf((int) maxSpeed)}, 4));
                    LicenseRemote.logInfo("Bike", "llegada: ".concat(summary));
                    arrivalText = summary;
                }
                // While arrived, the cached summary is written as the status on every tick.
                setStatus(summary);
            }
        }
        Prediction prediction;
        if (nav != null && route != null) {
            prediction = route.predict(SystemClock.elapsedRealtime(), calibratedSpeed);
        } else {
            prediction = null;
        }
        LatLng2 target;
        // Without a predicted point, the camera follows the snapped route point when on route,
        // else the last raw position.
        if (prediction == null || (target = prediction.point) == null) {
            if (nav != null && !nav.offRoute) {
                target = nav.snapped;
            } else {
                target = lastPos;
            }
        }
        // Stopped means calibrated speed under 1 m/s. Without that, a fresh reliable GPS speed
        // under 1 m/s counts; a stale reading never counts as stopped.
        boolean stopped;
        if (calibratedSpeed != null) {
            stopped = calibratedSpeed < 1.0;
        } else if (!fixFresh) {
            stopped = false;
        } else {
            stopped = fix.reliable && fix.speed < 1.0F;
        }
        LatLng2 center = snapPoint;
        // While stopped, the camera freezes at the first target and releases once the target
        // drifts more than 12 m. Moving always releases it.
        if (stopped && target != null) {
            if (center == null) {
                snapPoint = target;
                center = target;
            } else if (MapUtils.distance(center, target) > 12.0) {
                snapPoint = null;
                center = target;
            }
        } else {
            snapPoint = null;
            center = target;
        }
        OrientationTracker compass;
        // The compass drives the heading only without a prediction, with a compass heading (which
        // exists only while moving), and while the tracker reports a fast turn.
        boolean useCompass = prediction == null && compassHeading != null && (compass = headingFilter) != null
                && compass.isTurningFast();
        float heading;
        if (prediction != null) {
            heading = (float) prediction.bearing;
        } else if (useCompass) {
            heading = compassHeading;
        } else {
            Double routeBearing;
            // The route bearing is used only above 1.5 m/s; otherwise the last known heading
            // holds, so the map does not snap at standstill.
            if (nav == null || (routeBearing = nav.routeBearing) == null || !((fix != null ? fix.speed : 0.0F) > 1.5F)) {
                routeBearing = null;
            }
            if (routeBearing == null) {
                heading = lastHeading;
            } else {
                heading = (float) routeBearing.doubleValue();
            }
        }
        // Bearing easing is skipped while the camera is frozen. Weights are 0.6 for the compass,
        // 0.55 with a prediction and 0.35 otherwise. From 350 toward 10, the difference is 20,
        // times 0.35 is 7, giving 357.
        if (snapPoint == null) {
            float previous = displayBearing;
            float full = 360;
            displayBearing = ((((heading - previous + 540.0F) % 360.0F - 180.0F)
                    * (useCompass ? 0.6F : prediction != null ? 0.55F : 0.35F) + previous) % full + full) % full;
        }
        float bearing = displayBearing;
        boolean nearManeuver = nav != null && nav.distanceToNext < 250.0;
        // The frame rate stays 20 near a maneuver (under 250 m) or when steering by compass.
        // Otherwise it drops to 3 while frozen, or to 8 unless the tracker reports a fast turn.
        if (!useCompass && !nearManeuver) {
            if (snapPoint != null) {
                frameRate = 3;
            } else {
                OrientationTracker currentTracker = headingFilter;
                if (currentTracker == null || !currentTracker.isTurningFast()) {
                    frameRate = 8;
                }
            }
        }
        fps = frameRate;
        BikeConnection2 board = connection;
        int width;
        // Without a board, the frame is sized 800 by 352.
        if (board != null) {
            width = board.screenWidth;
        } else {
            width = 800;
        }
        int height;
        if (board != null) {
            height = board.screenHeight;
        } else {
            height = 352;
        }
        String status;
        // A status text is passed to the renderer only with no route and no connection; otherwise
        // the overlay shows none.
        if (route == null) {
            MutableStateFlow<BikeState> flow = stateRef;
            status = flow.getValue().message;
            if (flow.getValue().connected) {
                status = null;
            }
        } else {
            status = null;
        }
        MapSettings settings = MapSettings.current;
        VectorMapGrabber grabber = mapView;
        // A grabber still not running 45 s after it started counts as stalled. Its teardown is
        // posted to its own handler, the first stall flips the draw mode for the next grabber, and
        // any later stall turns on the fallback map.
        if (grabber != null && !grabber.running && System.currentTimeMillis() - grabber.startTime > 45000L) {
            VectorMapGrabber stale = mapView;
            if (stale != null) {
                stale.mainHandler.post(new VectorMapTask(stale, 2));
            }
            mapView = null;
            if (mapRetries++ < 1) {
                CrashReporter.logLine('W', "Bike", "Mapa vectorial sin arrancar; se recrea con el otro modo de dibujo");
                Log.w("Bike", "Mapa vectorial sin arrancar; se recrea con el otro modo de dibujo", null);
                altDrawMode ^= true;
            } else {
                CrashReporter.logLine('W', "Bike", "El mapa vectorial no arranca en este equipo; se usa el mapa de respaldo");
                Log.w("Bike", "El mapa vectorial no arranca en este equipo; se usa el mapa de respaldo", null);
                CrashReporter.report("Mapa", "El mapa vectorial no arranca: se usa el de respaldo", "");
                mapFallback = true;
            }
        }
        if (mapFallback) {
            mapView = null;
        }
        MutableStateFlow<BikeState> flow = stateRef;
        // The map is drawn only when no mirroring runs and either frames stream to a board or the
        // map is visible in the app.
        boolean drawMap = !flow.getValue().mirroring && (board != null && streaming || mapVisible);
        VectorMapGrabber map;
        if (!mapFallback && drawMap) {
            map = mapView;
            reuse: {
                if (map != null) {
                    // An existing grabber is reused only at double the board size, with a density
                    // matching the text-size table (index clamped to 0 to 2, so size 1 gives 300),
                    // and only when not active.
                    if (map.width != width * 2 || map.height != height * 2
                            || map.density != (new int[]{240, 300, 380})[RangesKt.coerceIn(settings.textSize, 0, 2)]
                            || !"https://tiles.openfreemap.org/styles/liberty"
                            .equals("https://tiles.openfreemap.org/styles/liberty") || map.active) {
                        map = null;
                    }
                    if (map != null) {
                        break reuse;
                    }
                }
                VectorMapGrabber existing = mapView;
                // An active grabber is kept as it is. Otherwise a new double-resolution grabber
                // replaces the old one, whose teardown is posted to the old one's main handler.
                if (existing != null && existing.active) {
                    map = mapView;
                } else {
                    int dpi = (new int[]{240, 300, 380})[RangesKt.coerceIn(settings.textSize, 0, 2)];
                    boolean alternative = altDrawMode;
                    map = new VectorMapGrabber(appContext, width * 2, height * 2, dpi, alternative);
                    VectorMapGrabber old = mapView;
                    if (old != null) {
                        old.mainHandler.post(new VectorMapTask(old, 2));
                    }
                    mapView = map;
                }
            }
        } else {
            map = null;
        }
        Bitmap mapBitmap;
        if (map != null) {
            VectorMapGrabber ready;
            // A bitmap is taken only from a grabber that is running and not active; otherwise the
            // overlay draws without a map image.
            if (map.running && !map.active) {
                ready = map;
            } else {
                ready = null;
            }
            if (ready != null) {
                mapBitmap = ready.takeFrame();
            } else {
                mapBitmap = null;
            }
        } else {
            mapBitmap = null;
        }
        NavState shown;
        // With a prediction, the shown distances are shortened by the metres predicted ahead and
        // floored at zero, so 120 m to the next turn with 30 m ahead shows 90. The camera centre
        // replaces nav's position.
        if (nav != null && prediction != null) {
            Objects.requireNonNull(center);
            List ahead;
            if (route != null) {
                ahead = route.pointsAhead(prediction);
            } else {
                ahead = nav.routeAhead;
            }
            double travelled = prediction.metersAhead;
            double toNext = nav.distanceToNext - travelled;
            double distance = toNext < 0.0 ? 0.0 : toNext;
            double toEnd = nav.remainingDistance - travelled;
            double remaining = toEnd < 0.0 ? 0.0 : toEnd;
            shown = new NavState(nav.next, distance, remaining, nav.remainingTime, center, ahead, nav.offRoute, nav.arrived,
                    nav.routeBearing, nav.distanceToRoute);
        } else {
            shown = nav;
        }
        if (drawMap && center != null && map != null && !map.active) {
            List ahead = shown != null ? shown.routeAhead : null;
            boolean hasRoute = nav != null;
            if (calibratedSpeed != null) {
                mapSpeed = calibratedSpeed;
            } else if (fix != null) {
                mapSpeed = fix.speed;
            }
            // The camera gets the speed in km/h, from calibrated speed, else GPS speed, else zero.
            map.updateCamera(center, bearing, ahead, hasRoute, settings, mapSpeed * 3.6,
                    shown != null ? Double.valueOf(shown.distanceToNext) : null);
        }
        Bitmap frame;
        if (drawMap) {
            MapOverlayRenderer renderer = mapRenderer;
            PointF anchor = map != null ? map.anchor : null;
            boolean showNavigation = mapVisible && navigating;
            VehicleData latest = flow.getValue().vehicle;
            // Vehicle data is overlaid only while the session is wanted and the data is under 15 s
            // old.
            frame = renderer.renderMap(width, height, center, bearing, shown, status, mapBitmap, anchor, showNavigation,
                    latest != null && flow.getValue().wanted && System.currentTimeMillis() - latest.timestamp < 15000L
                            ? latest : null);
        } else {
            frame = null;
        }
        MapEncoder encoder;
        h264: {
            // H.264 is used only with a frame, a board, streaming on, the "map_h264" preference
            // (default true) and no earlier disabling. An encoder of the wrong size is released
            // and rebuilt.
            if (frame != null && board != null && streaming) {
                if (appContext.getSharedPreferences("dashride", 0).getBoolean("map_h264", true)) {
                    if (!h264Disabled) {
                        encoder = videoMap;
                        if (encoder != null) {
                            if (encoder.width != width || encoder.height != height) {
                                encoder = null;
                            }
                            if (encoder != null) {
                                break h264;
                            }
                        }
                        releaseVideoMap();
                        try {
                            IndexedCallback sink = new IndexedCallback(5, board);
                            encoder = videoMap = new MapEncoder(width, height, sink);
                            LicenseRemote.logInfo("Bike", "mapa en v\u00eddeo H.264 " + width + "x" + height);
                        } catch (Exception e2) {
                            CrashReporter.logLine('W', "Bike", "sin codificador H.264, se usa JPEG" + " \u2014 " + e2);
                            Log.w("Bike", "sin codificador H.264, se usa JPEG", e2);
                            h264Disabled = true;
                            CrashReporter.report("Mapa",
                                    "Sin v\u00eddeo H.264 en este celular: se usa JPEG ("
                                            + e2.getClass().getSimpleName() + ")", "");
                            encoder = null;
                        }
                    } else {
                        encoder = null;
                    }
                } else {
                    encoder = null;
                }
            } else {
                encoder = null;
            }
        }
        // Whenever this tick does not use an encoder, any leftover one is released, so its codec
        // and surface are not kept open.
        if (encoder == null) {
            releaseVideoMap();
        }
        if (frame != null && encoder != null) {
            long started = System.currentTimeMillis();
            Throwable error = null;
            try {
                encoder.drawFrame(frame);
            } catch (Throwable t) {
                error = t;
            }
            // A draw failure releases the encoder, so the next tick builds a new one; the third
            // failure disables H.264.
            if (error != null) {
                CrashReporter.logLine('W', "Bike", "map h264" + " \u2014 " + error);
                Log.w("Bike", "map h264", error);
                releaseVideoMap();
                h264Failures++;
                if (h264Failures >= 3) {
                    h264Disabled = true;
                    CrashReporter.report("Mapa",
                            "Fall\u00f3 el v\u00eddeo del mapa 3 veces, se usa JPEG: "
                                    .concat(error.getClass().getSimpleName()), "");
                }
            }
            ConnStats connStats = stats;
            long elapsed = System.currentTimeMillis() - started;
            connStats.bytes += (long) 0;
            connStats.sendMillis += elapsed;
            connStats.frames++;
        } else if (frame != null && board != null && streaming) {
            // JPEG at quality 60 into a 32 KiB starting buffer. A send failure disconnects the
            // board link instead of retrying the frame.
            ByteArrayOutputStream stream = new ByteArrayOutputStream(32768);
            frame.compress(Bitmap.CompressFormat.JPEG, 60, stream);
            try {
                long started = System.currentTimeMillis();
                byte[] bytes = stream.toByteArray();
                BikeConnection2.sendFrameAsync(board, bytes);
                ConnStats connStats = stats;
                int size = stream.size();
                long elapsed = System.currentTimeMillis() - started;
                connStats.bytes += (long) size;
                connStats.sendMillis += elapsed;
                connStats.frames++;
            } catch (Exception e1) {
                CrashReporter.logLine('W', "Bike", "sendImage" + " \u2014 " + e1);
                Log.w("Bike", "sendImage", e1);
                board.disconnect();
            }
        }
        MutableStateFlow<BikeState> stateFlow = stateRef;
        BikeState current;
        Bitmap preview;
        LatLng2 mapCenter;
        do {
            current = stateFlow.getValue();
            // The preview is replaced only on even ticks with a frame, which halves state churn;
            // otherwise the previous one is kept. Heading and map centre are updated only while a
            // NavState exists.
            preview = tick % 2 == 0 && frame != null ? frame : current.dashFrame;
            mapCenter = nav != null ? center : null;
        } while (!stateFlow.compareAndSet(current, BikeState.copy(current, null, false, false, false, null, shown, null,
                preview, false, null, nav != null ? bearing : current.heading, mapCenter, null, null, false, null, null,
                false, null, 521055)));
    }

    /**
     * True only when a CommandClient exists and the state says mirroring.
     */
    public static boolean isMirroring() {
        return client != null && stateRef.getValue().mirroring;
    }

    /**
     * Republishes the current state through the same compareAndSet loop as every other writer.
     */
    public static void resetStatus() {
        MutableStateFlow<BikeState> flow;
        BikeState current;
        do {
            flow = stateRef;
        } while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current, null, false, false, false, null,
                null, null, null, false, null, 0.0F, null, null, null, false, null, null, false, null, 495615)));
    }

    /**
     * Marks the stop as user-requested and, if a CommandClient exists, runs a SocketReaderTask in
     * mode 0 on its own thread.
     */
    public static void markStopped() {
        userStopped = true;
        CommandClient commandClient = client;
        if (commandClient == null) {
            return;
        }
        ThreadsKt.thread(true, false, null, null, -1, new SocketReaderTask(commandClient, 0));
    }

    /**
     * Falls back to 800 by 352 when no board exists or the board reports a dimension of zero or
     * less; a board reporting width 0 and height 480 gives 800 by 480.
     */
    public static Pair getScreenSize() {
        BikeConnection2 board = connection;
        int width;
        if (board != null) {
            int boardWidth = board.screenWidth;
            width = boardWidth > 0 ? boardWidth : 800;
        } else {
            width = 800;
        }
        BikeConnection2 board2 = connection;
        int height;
        if (board2 != null) {
            int boardHeight = board2.screenHeight;
            height = boardHeight > 0 ? boardHeight : 352;
        } else {
            height = 352;
        }
        return new Pair(Integer.valueOf(width), Integer.valueOf(height));
    }

    /**
     * Clears reopenAndroidAuto first, so a later connect does not reopen the session. It stops
     * streaming, unregisters the pending network callback (ignoring failures) and forgets the
     * network. The service stops only when no route is active, so guidance keeps its location
     * updates.
     */
    public static void disconnect() {
        reopenAndroidAuto = false;
        ConnectionNotifier.INSTANCE.onDisconnected();
        MutableStateFlow<BikeState> flow = stateRef;
        BikeState current;
        do {
            current = flow.getValue();
        } while (!flow.compareAndSet(current, BikeState.copy(current, null, false, false, false, null, null, null, null,
                false, null, 0.0F, null, null, null, false, null, null, false, null, 524275)));
        BikeConnection2 board = connection;
        if (board != null) {
            // The board is handed to a BoardPollTask in mode 0 on its own thread instead of being
            // closed inline.
            ThreadsKt.thread(true, false, null, null, -1, new BoardPollTask(board, 0));
        }
        streaming = false;
        StepViews connector = wifiConnector;
        if (connector != null) {
            NetworkWatcher callback = (NetworkWatcher) connector.callback;
            if (callback != null) {
                try {
                    ((ConnectivityManager) connector.connectivity).unregisterNetworkCallback(callback);
                } catch (Throwable ignored) {
                }
            }
            connector.callback = null;
        }
        wifiConnector = null;
        network = null;
        if (navigator == null) {
            stopBikeService();
        }
    }

    /**
     * Starts map streaming only with no ScreenMirror, a board present, and streaming not already
     * on.
     */
    public static void requestHandshake() {
        if (bridge != null) {
            return;
        }
        BikeConnection2 board = connection;
        if (board == null) {
            return;
        }
        if (streaming) {
            return;
        }
        try {
            // The ack and sequence counters are reset under the board's monitor before the
            // request, so the board's other users do not see them half updated.
            synchronized (board.monitor) {
                board.ackSeq = -1;
                board.sequence = 0;
            }
            // streaming is set only if the request returns; a failure leaves it false, so a later
            // call tries again.
            board.request(1500L, 160, new byte[]{6});
            streaming = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs only once; later calls return because appContext is already set. It builds MapSettings
     * from the "dashride" preferences, creates the overlay renderer over a tile cache in the cache
     * directory, and launches StartupTask on the Default dispatcher.
     */
    public static void initialize(Context ctx) {
        if (appContext != null) {
            return;
        }
        appContext = ctx.getApplicationContext();
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("dashride", 0);
        float zoom = sharedPreferences.getFloat("map_zoom", 16.6F);
        int tilt = sharedPreferences.getInt("map_tilt", 50);
        int text = sharedPreferences.getInt("map_text", 1);
        int theme = sharedPreferences.getInt("map_theme", 2);
        // The newer banner-size key wins; if absent, the older boolean maps to 3 when set and 0
        // otherwise.
        int bannerSize = sharedPreferences.getInt("map_banner_size2",
                sharedPreferences.getBoolean("map_banner_big", false) ? 3 : 0);
        boolean bannerBottom = sharedPreferences.getBoolean("map_banner_bottom", false);
        boolean bannerRight = sharedPreferences.getBoolean("map_banner_right", false);
        boolean eta = sharedPreferences.getBoolean("map_eta", true);
        boolean etaRight = sharedPreferences.getBoolean("map_eta_right", false);
        boolean arrowCenter = sharedPreferences.getBoolean("map_arrow_center", false);
        int marginLeft = sharedPreferences.getInt("map_m_l", 0);
        int marginTop = sharedPreferences.getInt("map_m_t", 0);
        int marginRight = sharedPreferences.getInt("map_m_r", 0);
        int marginBottom = sharedPreferences.getInt("map_m_b", 0);
        boolean marginLabels = sharedPreferences.getBoolean("map_m_labels", false);
        boolean buildings3d = sharedPreferences.getBoolean("map_3d", true);
        boolean pois = sharedPreferences.getBoolean("map_pois", true);
        boolean alerts = sharedPreferences.getBoolean("map_alerts", true);
        boolean dataBox = sharedPreferences.getBoolean("map_databox", false);
        int gauge = sharedPreferences.getInt("map_gauge", 0);
        boolean autoZoom = sharedPreferences.getBoolean("map_autozoom", true);
        MapSettings.current = new MapSettings(zoom, tilt, text, theme, bannerSize, bannerRight, bannerBottom, eta,
                etaRight, arrowCenter, marginLeft, marginTop, marginRight, marginBottom, marginLabels, buildings3d, pois,
                alerts, dataBox, gauge, autoZoom);
        File cacheDir = appContext.getCacheDir();
        mapRenderer = new MapOverlayRenderer(new TileCache(cacheDir));
        BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, new StartupTask(null));
    }

    /**
     * Builds a one-line Spanish status of the board link for display. It covers when the link
     * opened, connection and frame counts, KB sent, send errors, the last send time (or "nunca"),
     * mode and last error. With an AndroidAutoSession, its audio description is appended on a new
     * line.
     */
    public static String getDiagnostics() {
        BikeConnection2 board = connection;
        if (board == null) {
            return "Conexi\u00f3n con el tablero: no hay (conexiones abiertas: " + openConnections + ")";
        }
        DateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String opened = format.format(new Date(board.startTime));
        int connections = openConnections;
        int received = videoFrames;
        int sent = board.framesSent;
        long kilobytes = board.kbSent;
        int errors = sendErrors;
        String lastSend = board.lastWriteTime > 0L ? format.format(new Date(board.lastWriteTime)) : "nunca";
        String mode = board.status;
        boolean hasError = !StringsKt.isBlank(board.lastError);
        String session = "";
        String error = hasError ? ", error: " + board.lastError : "";
        AndroidAutoSession autoSession = androidAuto;
        if (autoSession != null) {
            Object description;
            try {
                // A failing audio description becomes an empty line instead of breaking the
                // diagnostics.
                description = autoSession.describeAudio();
            } catch (Throwable t) {
                description = "";
            }
            session = "\n" + String.valueOf(description);
        }
        return new StringBuilder("Conexi\u00f3n con el tablero: abierta desde ").append(opened)
                .append(" (conexiones abiertas: ").append(connections).append("), v\u00eddeo recibido del servidor: ")
                .append(received).append(", enviado al tablero: ").append(sent).append(" (").append(kilobytes)
                .append(" KB), errores al enviar: ").append(errors).append(", \u00faltimo env\u00edo: ").append(lastSend)
                .append(", modo espejo: ").append(mode).append(error).append(session).toString();
    }

    /**
     * Publishes s as the status text through the same compareAndSet loop as every other writer.
     */
    public static void setStatus(String s) {
        MutableStateFlow<BikeState> flow;
        BikeState current;
        do {
            flow = stateRef;
        } while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current, null, false, false, false, null,
                null, s, null, false, null, 0.0F, null, null, null, false, null, null, false, null, 524223)));
    }

    /**
     * Handles one platform Location in two stages: first it corrects the compass azimuth from the
     * GPS bearing, then it filters and smooths the position into a GpsFix. An accepted reading is
     * stored and published to the state flow.
     */
    public static void onLocation(BikeConnection instance, Location location) {
        if (location.hasBearing() && location.hasSpeed()) {
            OrientationTracker tracker = headingFilter;
            if (tracker != null) {
                float bearing = location.getBearing();
                float speed = location.getSpeed();
                // Compass correction needs both gravity and gyroscope sensors and at least 4 m/s,
                // where the GPS bearing is dependable; the first bearing seeds an empty azimuth.
                if (tracker.getGravitySensor() != null && tracker.getGyroscopeSensor() != null && !(speed < 4.0F)) {
                    Float heading = tracker.getAzimuth();
                    if (heading == null) {
                        tracker.setAzimuth(bearing);
                    } else {
                        float difference = Math.abs((bearing - heading.floatValue() + 540.0F) % 360.0F - 180.0F);
                        // A disagreement over 45 degrees at over 6 m/s, while not turning fast,
                        // needs three such readings in a row before the azimuth jumps to the GPS
                        // bearing. Smaller gaps blend 25% toward it, or only 3% while turning
                        // fast.
                        if (!tracker.isTurningFast() && speed > 6.0F && difference > 45.0F) {
                            tracker.setSampleCount(tracker.getSampleCount() + 1);
                            if (tracker.getSampleCount() >= 3) {
                                tracker.setAzimuth(bearing);
                                tracker.setSampleCount(0);
                            }
                        } else {
                            tracker.setSampleCount(0);
                            float previous = heading;
                            float weight = tracker.isTurningFast() ? 0.03F : 0.25F;
                            float full = 360;
                            tracker.setAzimuth(((((bearing - previous + 540.0F) % 360.0F - 180.0F) * weight + previous)
                                    % full + full) % full);
                        }
                    }
                }
            }
        }
        TrackState filter = gpsFilter;
        // The time is taken from elapsed realtime in ms, the same clock as
        // SystemClock.elapsedRealtime in updateRoute's freshness checks.
        long time = location.getElapsedRealtimeNanos() / 1000000;
        float accuracy;
        // Reported accuracy is floored at 3 m, and a missing accuracy counts as 30 m.
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
            if (accuracy < 3.0F) {
                accuracy = 3.0F;
            }
        } else {
            accuracy = 30.0F;
        }
        // Fused and GPS readings count as precise; anything else, such as network, does not.
        boolean fused = "fused".equals(location.getProvider());
        boolean precise;
        if (!fused && !"gps".equals(location.getProvider())) {
            precise = false;
        } else {
            precise = true;
        }
        GpsFix fix;
        filtering: {
            // GPS readings are dropped within 3 s of a fused one, and imprecise readings are
            // dropped within 10 s of a precise one, so the best active source wins.
            if (fused) {
                filter.lastFusedMs = time;
            } else if (precise && time - filter.lastFusedMs < 3000L) {
                fix = null;
                break filtering;
            }
            if (precise) {
                filter.lastPreciseMs = time;
            } else if (time - filter.lastPreciseMs < 10000L) {
                fix = null;
                break filtering;
            }
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            LatLng2 raw = new LatLng2(latitude, longitude);
            GpsFix previous = filter.lastFix;
            float speed = location.hasSpeed() ? location.getSpeed() : 0.0F;
            if (previous != null) {
                long previousTime = previous.time;
                // Readings not newer than the last accepted one are dropped.
                if (time <= previousTime) {
                    fix = null;
                    break filtering;
                }
                double seconds = (time - previousTime) / 1000.0;
                float previousAccuracy = previous.accuracy;
                // A sudden drop in quality, to over 50 m accuracy from 50 m or better, is ignored
                // for 15 s.
                if (accuracy > 50.0F && previousAccuracy <= 50.0F && seconds < 15.0) {
                    fix = null;
                    break filtering;
                }
                double jump = MapUtils.distance(previous.position, raw);
                // The allowed jump is max(45, 1.8 × speed + 10) metres per second of gap, plus
                // both accuracies, checked only for gaps under 10 s. At 10 m/s, 1 s apart, with 5
                // m accuracies, that is 45 + 10 = 55 m.
                double maxStep = Math.max(45.0, speed * 1.8 + 10.0);
                if (seconds < 10.0 && jump > maxStep * seconds + accuracy + previousAccuracy) {
                    fix = null;
                    break filtering;
                }
            }
            double seconds;
            if (previous != null) {
                seconds = (time - previous.time) / 1000.0;
            } else {
                seconds = 0.0;
            }
            // Filtro de Kalman simple para suavizar la posición.
            double variance = filter.variance;
            // The filter reseeds when unseeded, on the first reading, or after a gap over 10 s. At
            // 10 m/s the process noise is 8; over 1 s with variance 25 and accuracy 5, the
            // predicted variance is 89 and the gain is 89 / 114, about 0.78.
            if (!(variance < 0.0) && previous != null && !(seconds > 10.0)) {
                double noise = speed * 0.6 + 2.0;
                double predicted = noise * noise * seconds + variance;
                double gain = predicted / (accuracy * accuracy + predicted);
                double lat = filter.lat;
                filter.lat = (latitude - lat) * gain + lat;
                double lng = filter.lng;
                filter.lng = (longitude - lng) * gain + lng;
                filter.variance = (1 - gain) * predicted;
            } else {
                filter.lat = latitude;
                filter.lng = longitude;
                filter.variance = accuracy * accuracy;
            }
            LatLng2 smoothed = new LatLng2(filter.lat, filter.lng);
            Float heading;
            // The heading comes from the GPS bearing above 2.5 m/s. Otherwise it is derived from
            // movement since headingOrigin, once that movement exceeds max(10 m, accuracy).
            if (location.hasBearing() && speed > 2.5F) {
                heading = location.getBearing();
            } else {
                heading = null;
            }
            LatLng2 origin = filter.headingOrigin;
            if (heading == null) {
                if (origin != null && MapUtils.distance(origin, smoothed) > Math.max(10.0, accuracy)) {
                    heading = (float) MapUtils.bearing(origin, smoothed);
                } else {
                    heading = null;
                }
            }
            // A new heading is blended into the previous one at 0.6 above 6 m/s, else at 0.4. The
            // heading origin moves only when a heading was produced, or when none was set yet.
            if (heading != null) {
                Number previousHeading = filter.heading;
                if (previousHeading != null) {
                    float last = previousHeading.floatValue();
                    float next = heading;
                    float full = 360;
                    heading = ((((next - last + 540.0F) % 360.0F - 180.0F) * (speed > 6.0F ? 0.6F : 0.4F) + last)
                            % full + full) % full;
                }
                filter.heading = heading;
                filter.headingOrigin = smoothed;
            } else if (origin == null) {
                filter.headingOrigin = smoothed;
            }
            // Reported accuracy is the filter's spread, but never less than half the raw accuracy.
            float spread = (float) Math.sqrt(filter.variance);
            float floor = 0.5F * accuracy;
            // A reading is marked reliable only when precise, carrying speed, and 50 m or better.
            filter.lastFix = fix = new GpsFix(smoothed, spread < floor ? floor : spread, speed, filter.heading, time,
                    precise && location.hasSpeed() && accuracy <= 50.0F);
        }
        if (fix != null) {
            lastGpsFix = fix;
            lastPos = fix.position;
            Number heading = fix.bearing;
            if (heading != null) {
                lastHeading = heading.floatValue();
            }
            if (navigator == null) {
                // With no active route, the displayed bearing follows the raw heading directly
                // instead of being eased in updateRoute.
                displayBearing = lastHeading;
            }
            MutableStateFlow<BikeState> flow = stateRef;
            BikeState current;
            do {
                current = flow.getValue();
            } while (!flow.compareAndSet(current, BikeState.copy(current, null, false, false, false, null, null, null,
                    null, true, fix.position, navigator == null ? lastHeading : current.heading, null, null, null, false,
                    null, null, false, null, 522495)));
        }
    }

    /**
     * When the session is wanted and no board link is connected, starts joining the paired bike's
     * Wi-Fi. Any earlier network callback is unregistered first, so only one watcher is live.
     * Without a paired bike it only asks for the QR scan and returns.
     */
    public static void getNextScheduled() {
        MutableStateFlow<BikeState> flow = stateRef;
        if (flow.getValue().wanted) {
            BikeConnection2 board = connection;
            if (board == null || !board.connected) {
                BikeDevice device = DashRideUtils.loadPairedBike(appContext);
                if (device == null) {
                    BikeState current;
                    while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current,
                            "Escanea el QR de tu moto para vincularla", false, false, false, null, null, null, null,
                            false, null, 0.0F, null, null, null, false, null, null, false, null, 524282))) {
                    }
                    return;
                }
                BikeState current;
                while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current,
                        "Uni\u00e9ndose a " + device.ssid + "\u2026", false, false, false, null, null, null, null,
                        false, null, 0.0F, null, null, null, false, null, null, false, null, 524286))) {
                }
                StepViews connector = wifiConnector;
                if (connector == null) {
                    connector = new StepViews(appContext);
                    wifiConnector = connector;
                }
                IndexedCallback onAvailable = new IndexedCallback(6, device);
                NetworkWatcher old = (NetworkWatcher) connector.callback;
                if (old != null) {
                    try {
                        ((ConnectivityManager) connector.connectivity).unregisterNetworkCallback(old);
                    } catch (Throwable ignored) {
                    }
                }
                connector.callback = null;
                NetworkWatcher watcher = new NetworkWatcher(onAvailable);
                connector.callback = watcher;
                int sdk = Build.VERSION.SDK_INT;
                ConnectivityManager connectivity = (ConnectivityManager) connector.connectivity;
                String passphrase = device.passphrase;
                String ssid = device.ssid;
                if (sdk >= 29) {
                    // On API 29 and above the network is requested through a WifiNetworkSpecifier.
                    // The BSSID is added when it parses, and a bad or missing one is skipped; the
                    // request times out after 30000 ms.
                    WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder().setSsid(ssid)
                            .setWpa2Passphrase(passphrase);
                    try {
                        builder.setBssid(MacAddress.fromString(device.bssid));
                    } catch (Throwable ignored) {
                    }
                    WifiNetworkSpecifier specifier = builder.build();
                    connectivity.requestNetwork(new NetworkRequest.Builder().addTransportType(1).removeCapability(12)
                            .setNetworkSpecifier(specifier).build(), watcher, 30000);
                } else {
                    // On older versions Wi-Fi is switched on and the stored configuration is found
                    // by quoted SSID, or a new one is added. The device is pointed at it only when
                    // the platform returned a valid id.
                    WifiManager wifiManager = ((Context) connector.context).getApplicationContext()
                            .getSystemService(WifiManager.class);
                    if (!wifiManager.isWifiEnabled()) {
                        wifiManager.setWifiEnabled(true);
                    }
                    String quotedSsid = "\"" + ssid + "\"";
                    WifiConfiguration configuration;
                    try {
                        configuration = null;
                        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                        if (configuredNetworks != null) {
                            for (WifiConfiguration candidate : configuredNetworks) {
                                if (Objects.equals(candidate.SSID, quotedSsid)) {
                                    configuration = candidate;
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        configuration = null;
                    }
                    int networkId;
                    if (configuration != null) {
                        networkId = configuration.networkId;
                    } else {
                        WifiConfiguration newConfiguration = new WifiConfiguration();
                        newConfiguration.SSID = quotedSsid;
                        newConfiguration.preSharedKey = "\"" + passphrase + "\"";
                        networkId = wifiManager.addNetwork(newConfiguration);
                    }
                    if (networkId >= 0) {
                        wifiManager.disconnect();
                        wifiManager.enableNetwork(networkId, true);
                        wifiManager.reconnect();
                    }
                    connectivity.requestNetwork(new NetworkRequest.Builder().addTransportType(1).build(), watcher, 30000);
                }
                return;
            }
        }
    }

    /**
     * Runs a ScreenRecoveryTask in mode 1 with cmd on its own thread.
     */
    public static void sendCommand(String cmd) {
        ThreadsKt.thread(true, false, null, null, -1, new ScreenRecoveryTask(cmd, 1));
    }

    /**
     * The field is cleared before teardown, so later ticks build a new encoder instead of drawing
     * into this one. Each codec and surface release ignores its own failure.
     */
    public static void releaseVideoMap() {
        MapEncoder encoder = videoMap;
        if (encoder != null) {
            videoMap = null;
            LicenseRemote.logInfo("Bike", "mapa H.264: " + encoder.frameIndex + " fotogramas, " + encoder.lastFrameTime / 1024 + " KB");
            encoder.running = false;
            try {
                encoder.codec.stop();
            } catch (Throwable ignored) {
            }
            try {
                encoder.codec.release();
            } catch (Throwable ignored) {
            }
            try {
                encoder.inputSurface.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Network-level failures (unknown host, timeout, refused connection) get an offline message;
     * while rerouting it tells the rider to keep following the line. Any other error gets a
     * generic retry message.
     */
    public static String routeErrorMessage(Throwable error, boolean rerouting) {
        boolean offline = error instanceof UnknownHostException || error instanceof SocketTimeoutException
                || error instanceof ConnectException;
        return offline && rerouting
                ? "Sin internet para recalcular la ruta. Sigue la l\u00ednea azul; se recalcula sola cuando vuelva la conexi\u00f3n."
                : offline
                ? "Sin internet para calcular la ruta. Activa los datos m\u00f3viles del celular e int\u00e9ntalo de nuevo."
                : "No se pudo calcular la ruta. Int\u00e9ntalo de nuevo en un momento.";
    }

    /**
     * Returns false with no board link. Otherwise it queues the send on the single worker thread
     * and returns true before the send happens, so true means queued, not delivered.
     */
    public static boolean sendNotification(String packageName, String title, String text) {
        BikeConnection2 board = connection;
        if (board == null) {
            return false;
        }
        worker.execute(new NotificationTask(board, packageName, title, text, 1));
        return true;
    }

    /**
     * Casts a phone app to the board through the CommandClient. It stops map streaming, asks for a
     * display sized to the board with "START", then sends command with an 8 s timeout. It returns
     * true only when both replies start with "ok". On any other reply, lastError is set and
     * markStopped runs.
     */
    public static boolean launchRemoteApp2(String command) {
        BikeConnection2 board = connection;
        if (board == null) {
            return false;
        }
        CommandClient commandClient = client;
        if (commandClient == null) {
            return false;
        }
        if (streaming) {
            try {
                board.sendModeChange();
            } catch (Throwable ignored) {
            }
            streaming = false;
        }
        int boardWidth = board.screenWidth;
        int width = boardWidth > 0 ? boardWidth : 800;
        int boardHeight = board.screenHeight;
        int height = boardHeight > 0 ? boardHeight : 352;
        try {
            board.syncClock();
        } catch (Throwable ignored) {
        }
        String reply = CommandClient.sendWithDefaults(commandClient, "START " + width + " " + height + " 160", true, 4);
        String noReply = "sin respuesta";
        if (reply != null && StringsKt.startsWith(reply, "ok", false)) {
            String answer = commandClient.send(command, true, 8000L);
            if (answer != null && StringsKt.startsWith(answer, "ok", false)) {
                MutableStateFlow<BikeState> flow = stateRef;
                BikeState current;
                while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current, null, false, false, false,
                        null, null, null, null, false, null, 0.0F, null, null, null, false, null, null, true, null,
                        393151))) {
                }
                // Mirroring replaces the map, so location updates stop unless a route still needs
                // them.
                if (navigator == null) {
                    stopLocationUpdates();
                }
                // A number after "ok" in the START reply triggers a ContextTask in mode 4 on the
                // overlay handler.
                if (StringsKt.toIntOrNull(StringsKt.trim((CharSequence) StringsKt.removePrefix(reply, "ok")).toString()) != null) {
                    DashOverlay.handler.post(new ContextTask(appContext, 4));
                }
                return true;
            }
            lastError = "Pasar la app (" + command + "): " + (answer != null ? answer : noReply);
            markStopped();
            return false;
        }
        lastError = "Crear pantalla del tablero: ".concat(reply == null ? "sin respuesta" : reply);
        markStopped();
        return false;
    }

    /**
     * Starts the AndroidAutoSession path, which needs a board link and returns true at once if a
     * session already exists. It stops map streaming, builds a MirrorEncoder (2 Mbit/s at 24 fps
     * for high quality, else 1.5 Mbit/s at 20 fps) feeding a MirrorRenderer, holds wake and Wi-Fi
     * locks, and starts the session thread.
     */
    public static boolean startAndroidAuto() {
        try {
            BikeConnection2 board = connection;
            if (board == null) {
                setStatus("Conecta la moto antes de abrir Android Auto");
                return false;
            }
            if (androidAuto != null) {
                return true;
            }
            if (streaming) {
                try {
                    board.sendModeChange();
                } catch (Throwable ignored) {
                }
                streaming = false;
            }
            int boardWidth = board.screenWidth;
            int width = boardWidth > 0 ? boardWidth : 800;
            int boardHeight = board.screenHeight;
            int height = boardHeight > 0 ? boardHeight : 352;
            boolean highQuality = DashRideUtils.prefersHighQuality(appContext);
            Pair captureSize = DashRideUtils.captureSize(highQuality);
            int captureWidth = ((Number) captureSize.getFirst()).intValue();
            int captureHeight = ((Number) captureSize.getSecond()).intValue();
            MirrorEncoder encoder;
            if (highQuality) {
                encoder = new MirrorEncoder(width, height, 2000000, 24, FrameWriteAction.SEND_FRAME);
            } else {
                encoder = new MirrorEncoder(width, height, 1500000, 20, FrameWriteAction.SEND_FRAME_ALT);
            }
            // The status bar is 36 / 352 of the height, rounded down to an even number: 352 gives
            // 36, and 480 gives 49, rounded to 48.
            int barHeight = DashRideUtils.showStatusBar(appContext) ? height * 36 / 352 / 2 * 2 : 0;
            Surface surface = encoder.inputSurface;
            Integer zero = 0;
            MirrorRenderer renderer = new MirrorRenderer(surface, width, height, zero, barHeight);
            CountDownLatch latch = new CountDownLatch(1);
            renderer.handler.post(new RendererSetup(renderer, captureWidth, captureHeight, latch));
            // Blocks until the renderer has set itself up on its handler thread, so its input
            // surface exists before the session uses it.
            latch.await();
            videoSession = encoder;
            mirrorRenderer = renderer;
            barFraction = (float) barHeight / height;
            if (barHeight > 0) {
                DashboardRenderer bar = new DashboardRenderer(width, barHeight);
                pendingStart = true;
                ThreadsKt.thread(true, true, null, "aa-barra", -1, new IndexedTask(renderer, 4, bar));
            }
            PowerManager.WakeLock lock;
            try {
                // The wake lock is taken with a 6-hour timeout, so it expires even if
                // endAndroidAuto never runs. A failure to take either lock leaves its field null.
                lock = appContext.getSystemService(PowerManager.class).newWakeLock(1, "dashride:androidauto");
                lock.acquire(21600000L);
            } catch (Throwable t) {
                lock = null;
            }
            wakeLock = lock;
            WifiManager.WifiLock wifi;
            try {
                wifi = appContext.getApplicationContext().getSystemService(WifiManager.class)
                        .createWifiLock(3, "dashride:androidauto");
                wifi.acquire();
            } catch (Throwable t) {
                wifi = null;
            }
            wifiLock = wifi;
            try {
                board.syncClock();
            } catch (Throwable ignored) {
            }
            // The session gets the board height minus the status bar, so the bar area is drawn
            // separately.
            int sessionHeight = height - barHeight;
            Surface input = renderer.inputSurface;
            AndroidAutoSession session = new AndroidAutoSession(appContext, width, sessionHeight, input, highQuality);
            androidAuto = session;
            MutableStateFlow<BikeState> flow = stateRef;
            BikeState current;
            while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current, null, false, false, false, null,
                    null, null, null, false, null, 0.0F, null, null, null, false, null, null, true, "Conectando\u2026",
                    131007))) {
            }
            session.setRunning(true);
            ThreadsKt.thread(true, true, null, "android-auto", -1, new SessionWriteTask(session, 0, 1));
            if (navigator == null) {
                stopLocationUpdates();
            }
            return true;
        } catch (Throwable thrown) {
            // An exception such as the interruption from latch.await is rethrown unchanged and
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Clears the frame-loop flag, so the next startSession starts the loop again, then stops
     * location updates and the foreground service.
     */
    public static void stopBikeService() {
        dashLoopStarted = false;
        stopLocationUpdates();
        Context context = appContext;
        context.stopService(new Intent(context, BikeService.class));
    }

    /**
     * Tears down the AndroidAutoSession path once: the field is cleared first, so repeat calls
     * return, and the stopping flag keeps the drain task from starting twice. It releases held
     * locks, publishes the state and hands the encoder and renderer to a cleanup thread.
     */
    public static void endAndroidAuto() {
        AndroidAutoSession session = androidAuto;
        if (session == null) {
            return;
        }
        androidAuto = null;
        pendingStart = false;
        if (!session.getStopping()) {
            session.setStopping(true);
            session.setRunning(false);
            ThreadsKt.thread(true, false, null, null, -1, new CodecDrainTask(session, 1));
        }
        MirrorRenderer renderer = mirrorRenderer;
        mirrorRenderer = null;
        MirrorEncoder encoder = videoSession;
        videoSession = null;
        try {
            PowerManager.WakeLock lock = wakeLock;
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Throwable ignored) {
        }
        wakeLock = null;
        try {
            WifiManager.WifiLock wifi = wifiLock;
            if (wifi != null && wifi.isHeld()) {
                wifi.release();
            }
        } catch (Throwable ignored) {
        }
        wifiLock = null;
        MutableStateFlow<BikeState> flow = stateRef;
        BikeState current;
        while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current, null, false, false, false, null,
                null, null, null, false, null, 0.0F, null, null, null, false, null, null, false, null, 262143))) {
        }
        ThreadsKt.thread(true, false, null, null, -1, new IndexedTask(encoder, 5, renderer));
    }

    /**
     * Removes every registration of the shared listener, ignoring failures.
     */
    public static void stopLocationUpdates() {
        try {
            appContext.getSystemService(LocationManager.class).removeUpdates(locationListener);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Stops whichever display mode is active, checked in order: command client,
     * AndroidAutoSession, bare video encoder, ScreenMirror. Only the first one found is stopped;
     * with none, stopConnection runs.
     */
    public final void stopSession() {
        userStopped = true;
        DashOverlay.handler.post(new TrackingTask(3));
        CommandClient commandClient = client;
        if (commandClient != null) {
            ThreadsKt.thread(true, false, null, null, -1, new SocketReaderTask(commandClient, 1));
            return;
        }
        // This runs only when no CommandClient exists, so command-client stops leave
        // reopenAndroidAuto untouched.
        reopenAndroidAuto = false;
        if (androidAuto != null) {
            endAndroidAuto();
            return;
        }
        if (videoSession != null) {
            MirrorEncoder encoder = videoSession;
            if (encoder != null) {
                videoSession = null;
                try {
                    PowerManager.WakeLock lock = wakeLock;
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                } catch (Throwable ignored) {
                }
                wakeLock = null;
                ThreadsKt.thread(true, false, null, null, -1, new IndexedTask(encoder));
            }
            return;
        }
        ScreenMirror mirror = bridge;
        if (mirror != null) {
            mirror.stop();
        } else {
            stopConnection();
        }
    }

    /**
     * Starts a session. It resets the backoff, publishes a state change, starts the foreground
     * service and location updates, and starts the frame loop unless it already runs. It ends with
     * getNextScheduled to join the bike's network.
     */
    public final void startSession() {
        sessionStartMs = System.currentTimeMillis();
        lastRetryMs = 0L;
        retryDelayMs = 3000L;
        MutableStateFlow<BikeState> flow = stateRef;
        BikeState current;
        while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current, null, false, true, false, null,
                null, null, null, false, null, 0.0F, null, null, null, false, null, null, false, null, 524283))) {
        }
        Context context = appContext;
        ContextCompat.startForegroundService(context, new Intent(context, BikeService.class));
        startLocationUpdates();
        if (!dashLoopStarted) {
            dashLoopStarted = true;
            ThreadsKt.thread(true, false, null, "dash-loop", -1, BikeTask.FRAME_LOOP);
        }
        getNextScheduled();
    }

    /**
     * Ends screen mirroring; it does nothing unless a ScreenMirror exists or the state says
     * mirroring. Location updates restart when the session is still wanted, and a BoardPollTask in
     * mode 1 runs on its own thread when a board link exists.
     */
    public final void stopConnection() {
        if (bridge == null && !stateRef.getValue().mirroring) {
            return;
        }
        bridge = null;
        BikeService.Companion.setMirroringActive(false);
        MutableStateFlow<BikeState> flow = stateRef;
        BikeState current;
        while (!flow.compareAndSet(current = flow.getValue(), BikeState.copy(current, null, false, false, false, null,
                null, null, null, false, null, 0.0F, null, null, null, false, null, null, false, null, 393215))) {
        }
        if (stateRef.getValue().wanted) {
            startLocationUpdates();
        }
        BikeConnection2 board = connection;
        if (board == null) {
            return;
        }
        ThreadsKt.thread(true, false, null, null, -1, new BoardPollTask(board, 1));
    }

    /**
     * Returns the phone apps offered by the CommandClient, creating the client if needed. It
     * returns null with no board, when the client cannot be created, or when "TASKS" gets no reply
     * within 5 s.
     */
    public final ArrayList listApps() {
        BikeConnection2 board = connection;
        if (board == null) {
            setStatus("Conecta la moto antes de transmitir");
            return null;
        }
        int boardWidth = board.screenWidth;
        int width = boardWidth > 0 ? boardWidth : 800;
        int boardHeight = board.screenHeight;
        int height = boardHeight > 0 ? boardHeight : 352;
        CommandClient commandClient = client;
        if (commandClient == null) {
            try {
                commandClient = new CommandClient(new BoardWriteCallback(this, width, height), new IndexedThunk(8, this));
            } catch (Throwable t) {
                clientFailed = true;
                return null;
            }
        }
        clientFailed = false;
        userStopped = false;
        client = commandClient;
        String reply = commandClient.send("TASKS", true, 5000L);
        if (reply == null) {
            lastError = "El servidor no respondi\u00f3 a la lista de apps";
            return null;
        }
        // The reply is split on ";" into entries of an id followed by a label; entries without a
        // numeric id are skipped, and only the first word after the id is kept. "12 Maps;x;7"
        // gives (12, "Maps") and (7, "").
        List parts = StringsKt.split(reply, new String[]{";"}, false, 0);
        ArrayList list = new ArrayList<>();
        for (String part : (Iterable<String>) parts) {
            List fields = StringsKt.split(StringsKt.trim((CharSequence) part).toString(), new String[]{" "}, false, 0);
            String first = (String) CollectionsKt.getOrNull(fields, 0);
            Number taskId;
            Pair app;
            if (first != null && (taskId = StringsKt.toIntOrNull(first)) != null) {
                Integer id = taskId.intValue();
                String label = (String) CollectionsKt.getOrNull(fields, 1);
                if (label == null) {
                    label = "";
                }
                app = new Pair(id, label);
            } else {
                app = null;
            }
            if (app != null) {
                list.add(app);
            }
        }
        return list;
    }

    /**
     * Registers the shared listener afresh; removing it first avoids duplicate registrations. On
     * API 31 and above with a fused provider, it asks for 500 ms updates when the session is
     * wanted or navigating, else 1000 ms. GPS updates every 500 ms and network every 2000 ms are
     * added, each only if enabled.
     */
    public final void startLocationUpdates() {
        Context context = appContext;
        LocationManager manager = context.getSystemService(LocationManager.class);
        boolean failed = false;
        try {
            LocationHandler listener = locationListener;
            manager.removeUpdates(listener);
            if (Build.VERSION.SDK_INT >= 31 && manager.hasProvider(LocationManager.FUSED_PROVIDER)) {
                try {
                    boolean fast = stateRef.getValue().wanted || navigator != null;
                    LocationRequest request = new LocationRequest.Builder(fast ? 500L : 1000L).setQuality(fast ? 100 : 102)
                            .setMinUpdateIntervalMillis(fast ? 250L : 1000L).build();
                    manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, request, appContext.getMainExecutor(),
                            listener);
                    LicenseRemote.logInfo("Bike", "ubicaci\u00f3n fusionada activa");
                } catch (Throwable t) {
                    CrashReporter.logLine('W', "Bike", "sin ubicaci\u00f3n fusionada" + " \u2014 " + t);
                    Log.w("Bike", "sin ubicaci\u00f3n fusionada", t);
                }
            }
            for (String provider : Arrays.asList("gps", "network")) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, "gps".equals(provider) ? 500L : 2000L, 0.0F,
                            locationListener, Looper.getMainLooper());
                }
                // A last known location is fed through onLocation only while no position exists
                // yet, so the map can centre before the first live reading.
                Location lastKnownLocation = manager.getLastKnownLocation(provider);
                if (lastKnownLocation != null && lastPos == null) {
                    onLocation(this, lastKnownLocation);
                }
            }
        } catch (Throwable t) {
            failed = true;
        }
        // Any failure while registering, such as a missing permission, shows a location-permission
        // status instead of propagating.
        if (failed) {
            setStatus("Falta permiso de ubicaci\u00f3n");
        }
    }

    /**
     * Rethrows any Throwable unchecked and unwrapped. It always throws; the return type only lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
