/*
 * Drives a Bluetooth LE light strip through static state shared across threads. Each setter saves
 * the choice in the "luces" preferences and queues a framed nine-byte command on a single-thread
 * executor, so commands run one at a time in the order they were sent. Writing connects on demand:
 * first to the saved MAC address, otherwise by scanning for a name that matches deviceNames. The
 * open gatt and its write characteristic live in volatile fields that LightGattCallback also sets
 * and clears. sendWithRetry serializes writers on lock and retries failed writes, and setStatus
 * reports each step to an optional listener.
 */
package app.bike;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.download.CrashReporter;
import app.ui.DispatchRunnable2;
import tasks.ContextTask;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

public abstract class LightController {

    /**
     * Name fragments that LightScanCallback looks for in advertised device names.
     */
    public static final List deviceNames;

    /**
     * Selectable effects as name and code pairs, kept in the order given in the static block.
     */
    public static final List effects;

    /**
     * Monitor held by sendWithRetry for its whole retry loop, so only one thread connects or
     * writes at a time.
     */
    public static final Object lock;

    /**
     * Single worker thread that runs every sendCommand task and the power-off task of
     * restoreState, so queued work keeps its order.
     */
    public static final ExecutorService executor;

    /**
     * Optional callback that receives each new status string. setStatus reads it once per call, so
     * another thread may replace or clear it.
     */
    public static volatile Function1 statusListener;

    public static volatile String status;

    /**
     * Connection opened by connectDevice, published before service discovery finishes. It is
     * cleared by disconnect, by a failed connect, or by LightGattCallback when this connection
     * drops.
     */
    public static volatile BluetoothGatt gatt;

    /**
     * Characteristic that commands are written to. It is non-null only after services of the
     * current connection are found, and writeCommand and sendWithRetry treat null as having no
     * usable link.
     */
    public static volatile BluetoothGattCharacteristic writeCharacteristic;

    /**
     * Wall-clock millis of the last failed connect attempt, stamped on each failure path of
     * writeCommand.
     */
    public static volatile long lastErrorTime;

    /**
     * Missing keys fall back to: on, effect 0, brightness 100, speed 50 and auto on. Effect 0 is
     * the solid-color case in restoreState.
     */
    public static LightState loadState(final Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("luces", 0);
        return new LightState(sharedPreferences.getBoolean("on", true), sharedPreferences.getInt("rgb", 16639), sharedPreferences.getInt("efecto", 0), sharedPreferences.getInt("brillo", 100), sharedPreferences.getInt("velocidad", 50), sharedPreferences.getBoolean("auto", true));
    }

    public static void setPower(final Context context, final boolean b) {
        // The flag is saved before the command is queued, so loadState reflects the request even
        // if the write later fails.
        context.getSharedPreferences("luces", 0).edit().putBoolean("on", b).apply();
        sendCommand(context, powerCommand(b));
    }

    public static void setColor(final Context context, final int n) {
        context.getSharedPreferences("luces", 0).edit().putBoolean("on", true).putInt("rgb", n).putInt("efecto", 0).apply();
        // Packs a 0xRRGGBB int into three bytes. For example, 0x336699 yields 0x33, 0x66 and 0x99
        // in frame bytes 4 to 6. Saving effect 0 makes restoreState resend this color rather than
        // an effect.
        sendCommand(context, buildCommand(new int[] { 0, 5, 3, n >> 16 & 0xFF, n >> 8 & 0xFF, n & 0xFF, 0 }));
    }

    public static void setSpeed(final Context context, final int n) {
        context.getSharedPreferences("luces", 0).edit().putInt("velocidad", n).apply();
        // The raw value is saved but only the clamped one is sent: 150 is stored as 150 and sent
        // as 100, and -5 is sent as 0.
        sendCommand(context, buildCommand(new int[] { 0, 2, RangesKt.coerceIn(n, 0, 100), 0, 0, 0, 0 }));
    }

    public static boolean hasBluetoothPermission(final Context context) {
        int n;
        // Below API 31 no runtime check is made and true results. From API 31 both BLUETOOTH_SCAN
        // and BLUETOOTH_CONNECT must be granted, which checkSelfPermission reports as 0.
        if (Build.VERSION.SDK_INT >= 31 && (context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != 0 || context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0)) {
            n = 0;
        }
        else {
            n = 1;
        }
        return n != 0;
    }

    public static void restoreState(final Context context) {
        final LightState loadState = loadState(context);
        // Replays saved state only when auto is on, a MAC has been saved and permission is held;
        // otherwise it does nothing.
        if (!loadState.auto || context.getSharedPreferences("luces", 0).getString("mac", (String)null) == null || !hasBluetoothPermission(context)) {
            return;
        }
        // A saved off state is handed to a ContextTask run on the executor, and no power-on or
        // color command is queued.
        if (!loadState.on) {
            final Context applicationContext = context.getApplicationContext();
            LightController.executor.execute(new ContextTask(applicationContext, 5));
            return;
        }
        // Power goes first, then either the effect with its clamped speed or the stored color, and
        // brightness last. All are queued in this order on the single worker.
        sendCommand(context, powerCommand(true));
        final int effect = loadState.effect;
        if (effect != 0) {
            sendCommand(context, buildCommand(new int[] { 0, 3, effect, 3, 0, 0, 0 }));
            sendCommand(context, buildCommand(new int[] { 0, 2, RangesKt.coerceIn(loadState.speed, 0, 100), 0, 0, 0, 0 }));
        }
        else {
            final int rgb = loadState.rgb;
            sendCommand(context, buildCommand(new int[] { 0, 5, 3, rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 0 }));
        }
        sendCommand(context, buildCommand(new int[] { 0, 1, RangesKt.coerceIn(loadState.brightness, 0, 100), 0, 0, 0, 0 }));
    }

    public static void sendCommand(final Context context, final byte[] array) {
        // Returns at once. Only the application context and the bytes reach the DispatchRunnable2
        // task on the worker thread.
        LightController.executor.execute(new DispatchRunnable2(context.getApplicationContext(), 20, array));
    }

    public static byte[] powerCommand(final boolean b) {
        if (b) {
            // The two power frames share one layout and differ only in payload values 2 and 4.
            return buildCommand(new int[] { 0, 4, 240, 0, 1, 255, 0 });
        }
        return buildCommand(new int[] { 0, 4, 0, 0, 0, 255, 0 });
    }

    // Frames the arguments between the start byte 0x7E and the end byte 0xEF.
    public static byte[] buildCommand(final int... array) {
        // The payload fills slots 1 to 7. Fewer values leave the remaining slots 0, an eighth
        // would overwrite the end byte, and a ninth throws ArrayIndexOutOfBoundsException. Each
        // int is narrowed to a byte, so 240 is stored as -16.
        final byte[] array2 = new byte[9];
        array2[0] = 126;
        array2[8] = -17;
        int index = 0;
        for (final int n : array) {
            index++;
            array2[index] = (byte)n;
        }
        return array2;
    }

    /**
     * Reuses an existing characteristic, or else connects first, and returns true only when the
     * platform accepts the write. Blocking can last about half a minute: up to 10 s connecting to
     * the saved device, 12 s scanning and 10 s connecting to the device found.
     */
    public static boolean writeCommand(final Context context, final byte[] array) throws InterruptedException {
        BluetoothGattCharacteristic writeCharacteristic = LightController.writeCharacteristic;
        boolean written = true;
        if (writeCharacteristic == null) {
            // The block is labelled so that a successful connect to the saved device can skip
            // scanning. Every failure path sets a status and lastErrorTime, then falls through to
            // the null check below.
            connect: {
                if (!hasBluetoothPermission(context)) {
                    setStatus("Falta el permiso de Bluetooth");
                    LightController.lastErrorTime = System.currentTimeMillis();
                }
                else {
                    final BluetoothManager systemService = context.getSystemService(BluetoothManager.class);
                    BluetoothDevice remoteDevice = null;
                    BluetoothAdapter bluetoothAdapter;
                    if (systemService != null) {
                        bluetoothAdapter = systemService.getAdapter();
                    }
                    else {
                        bluetoothAdapter = null;
                    }
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        final String string = context.getSharedPreferences("luces", 0).getString("mac", (String)null);
                        if (string != null) {
                            final BluetoothDevice savedDevice = bluetoothAdapter.getRemoteDevice(string);
                            // If the saved address fails to connect, control falls through to a
                            // fresh scan rather than giving up.
                            if (connectDevice(context, savedDevice)) {
                                break connect;
                            }
                        }
                        setStatus("Buscando las luces…");
                        final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                        if (bluetoothLeScanner != null) {
                            // The callback fills objectRef with the first matching device and
                            // releases the latch, which ends the wait early. Without a match the
                            // wait ends after 12 s and the ref stays null.
                            final Ref.ObjectRef objectRef = new Ref.ObjectRef();
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            final LightScanCallback lightScanCallback = new LightScanCallback(objectRef, countDownLatch);
                            // No filters are passed, so every advertisement is examined. Scan mode
                            // 2 is the low-latency mode.
                            bluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(2).build(), lightScanCallback);
                            countDownLatch.await(12L, TimeUnit.SECONDS);
                            try {
                                bluetoothLeScanner.stopScan(lightScanCallback);
                            }
                            catch (Throwable ignored) {
                                // a failed stop is ignored
                            }
                            remoteDevice = (BluetoothDevice)objectRef.element;
                        }
                        if (remoteDevice == null) {
                            setStatus("No encontré las luces. ¿Están encendidas y cerca?");
                            LightController.lastErrorTime = System.currentTimeMillis();
                        }
                        else if (connectDevice(context, remoteDevice)) {
                            // Only a device found by scanning and then connected is remembered, so
                            // the next call can try it directly.
                            context.getSharedPreferences("luces", 0).edit().putString("mac", remoteDevice.getAddress()).apply();
                        }
                        else {
                            setStatus("No pude conectar con las luces");
                            LightController.lastErrorTime = System.currentTimeMillis();
                        }
                    }
                    else {
                        setStatus("Enciende el Bluetooth del celular");
                        LightController.lastErrorTime = System.currentTimeMillis();
                    }
                }
            }
            // Re-read from the shared field, because connectDevice publishes the characteristic
            // through the gatt callback, not through a return value.
            writeCharacteristic = LightController.writeCharacteristic;
            if (writeCharacteristic == null) {
                return false;
            }
        }
        final BluetoothGatt gatt = LightController.gatt;
        if (gatt == null) {
            return false;
        }
        // Write type 1 is no-response, the same type passed to the API 33 call.
        writeCharacteristic.setWriteType(1);
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 the call returns a status code where 0 means success. Older APIs
                // store the bytes with setValue and return a boolean.
                if (gatt.writeCharacteristic(writeCharacteristic, array, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) != 0) {
                    written = false;
                }
            }
            else {
                writeCharacteristic.setValue(array);
                written = gatt.writeCharacteristic(writeCharacteristic);
            }
            return written;
        }
        catch (Throwable t) {
            // Any exception from the platform write counts as a failed write instead of
            // propagating.
            return false;
        }
    }

    /**
     * Returns true only if a write characteristic is found within 10 seconds. A drop before that
     * also releases the latch and leaves the characteristic null.
     */
    public static boolean connectDevice(final Context context, final BluetoothDevice bluetoothDevice) throws InterruptedException {
        setStatus("Conectando con las luces…");
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // autoConnect false makes a direct attempt, and transport 2 selects LE.
        final BluetoothGatt gatt = bluetoothDevice.connectGatt(context, false, new LightGattCallback(countDownLatch), 2);
        // Published before waiting, so LightGattCallback can recognise this connection as the
        // current one if it drops.
        LightController.gatt = gatt;
        countDownLatch.await(10L, TimeUnit.SECONDS);
        // A timeout, a dropped link and a missing characteristic all end here the same way: the
        // connection is closed and the field cleared.
        if (LightController.writeCharacteristic == null) {
            try {
                gatt.disconnect();
                gatt.close();
            }
            catch (Throwable ignored) {
                // a failed cleanup is ignored
            }
            LightController.gatt = null;
            return false;
        }
        setStatus("Luces conectadas");
        return true;
    }

    /**
     * Makes up to three attempts under lock. Trace: attempt 1 fails with the link still up, so it
     * waits 400 ms. Attempt 2 fails, it waits 400 ms and disconnects. Attempt 3 then reconnects
     * from scratch inside writeCommand. A success waits 60 ms before releasing the lock, which
     * spaces out consecutive commands.
     */
    public static void sendWithRetry(final Context context, final byte[] array) {
        try {
            synchronized (LightController.lock) {
                for (int i = 0; i < 3; i++) {
                    if (writeCommand(context, array)) {
                        Thread.sleep(60L);
                        return;
                    }
                    // A null characteristic after a failed write means no connection could be
                    // made, so the loop ends with no retry or report.
                    if (LightController.writeCharacteristic == null) {
                        return;
                    }
                    Thread.sleep(400L);
                    if (i == 1) {
                        disconnect();
                    }
                }
                // Reached only after three failed writes with a characteristic still present. The
                // failure is logged and reported, and the link is dropped so the next command
                // reconnects.
                CrashReporter.log('W', "RgbLights", "no se pudo escribir".concat(""));
                Log.w("RgbLights", "no se pudo escribir", (Throwable)null);
                CrashReporter.report("Luces RGB", "No se pudo mandar la orden a las luces", "");
                disconnect();
            }
        }
        catch (Throwable t) {
            // InterruptedException from the sleeps and waits leaves unchecked through rethrow,
            // since this method declares no checked exceptions.
            throw rethrow(t);
        }
    }

    public static void disconnect() {
        // The shared fields are cleared before closing, so other threads see no link even if close
        // throws. The status is reset even when there was no gatt.
        final BluetoothGatt gatt = LightController.gatt;
        LightController.writeCharacteristic = null;
        LightController.gatt = null;
        try {
            if (gatt != null) {
                gatt.disconnect();
            }
            if (gatt != null) {
                gatt.close();
            }
        }
        catch (Throwable ignored) {
            // a failed disconnect is ignored
        }
        setStatus("Sin conectar");
    }

    public static void setStatus(final String status) {
        LightController.status = status;
        // The listener is copied to a local first, so clearing it between the check and the call
        // cannot cause a NullPointerException. It runs on the caller's thread.
        final Function1 statusListener = LightController.statusListener;
        if (statusListener != null) {
            statusListener.invoke(status);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked under erasure, so the throwable leaves unchanged. The return type
        // only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    static {
        // Fragments are upper case because LightScanCallback upper-cases names and then compares
        // them case-sensitively.
        deviceNames = CollectionsKt.listOf(new String[] { "MELK", "ELK", "BLEDOM", "LEDBLE", "ELK-BLE" });
        effects = CollectionsKt.listOf(new Effect[] { new Effect("Arcoíris suave", 138), new Effect("Saltos de colores", 136), new Effect("Parpadeo de colores", 149), new Effect("Saltos rojo, verde y azul", 135), new Effect("Rojo y azul (policía)", 147), new Effect("Respiración roja", 139), new Effect("Respiración azul", 141), new Effect("Respiración verde", 140), new Effect("Respiración morada", 144), new Effect("Parpadeo rojo", 150), new Effect("Parpadeo blanco", 156) });
        lock = new Object();
        executor = Executors.newSingleThreadExecutor();
        // Initial status before any connect attempt.
        LightController.status = "Sin conectar";
    }
}
