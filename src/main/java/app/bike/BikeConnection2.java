/*
 * Manages one TCP link to the dashboard at host and port. connect opens the socket and starts a
 * daemon reader thread, write serializes outgoing bytes under writeLock, and the higher-level
 * methods build their frames through FrameCodec. Incoming frames go to onPacket, which either
 * updates ackSeq or fills the single response slot, then wakes every thread waiting on monitor.
 * sendFrameAsync throttles on the acknowledged sequence, while request holds requestLock so only
 * one command waits for a reply at a time. disconnect clears connected, closes the socket and
 * notifies monitor so every waiter gives up. Failures, checked IOExceptions included, surface
 * unchecked through sneakyThrow.
 */
package app.bike;

import android.net.Network;
import android.os.SystemClock;

import app.download.LicenseRemote;
import app.lambdas.IndexedTask;
import protocol.Frame;
import protocol.FrameCodec;
import app.connector.HexByteFormatter;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.concurrent.ThreadsKt;

public final class BikeConnection2 {
    public final String host;
    public final int port;
    /**
     * Summary text written by syncClock; it starts as the fixed text "sin pedir".
     */
    public volatile String status;
    /**
     * Text of the last IOException seen by write; it stays empty until one occurs.
     */
    public volatile String lastError;
    /**
     * Set from SystemClock.elapsedRealtime when an acknowledgement arrives, so it cannot be
     * compared with the wall-clock times in the other fields.
     */
    public volatile long lastHeartbeat;
    public volatile long lastWriteTime;
    public volatile long kbSent;
    public volatile int framesSent;
    public final long startTime;
    public final ReentrantLock writeLock;
    public final ReentrantLock requestLock;
    public final Object monitor;
    /**
     * Next sequence for sendFrameAsync; it is read and incremented only while holding monitor.
     */
    public int sequence;
    /**
     * Highest sequence the dashboard has acknowledged. The value -1 means none yet, so sequences 0
     * to 2 go out before the first acknowledgement.
     */
    public int ackSeq;
    /**
     * Counter for sendFrame, independent of sequence; syncClock resets it to 0.
     */
    public int frameCounter;
    public Socket socket;
    public OutputStream output;
    /**
     * Invoked once per disconnect, after waiters on monitor have been notified.
     */
    public Function0 listener;
    /**
     * Single reply slot that onPacket fills and request reads, guarded by monitor.
     */
    public Frame response;
    public volatile boolean connected;
    public int screenWidth;
    public int screenHeight;

    public BikeConnection2(String host, int port) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
        this.writeLock = new ReentrantLock();
        this.requestLock = new ReentrantLock();
        this.monitor = new Object();
        this.ackSeq = -1;
        // Defaults used until refreshScreenSize reads a size in range from the device.
        this.screenWidth = 800;
        this.screenHeight = 352;
        this.status = "sin pedir";
        this.lastError = "";
        this.startTime = System.currentTimeMillis();
    }

    public final void connect(Network network) {
        try {
            Socket socket;
            SocketFactory socketFactory;
            if (network == null) {
                socket = null;
            } else {
                // A socket from the given Network's factory sends traffic over that network;
                // otherwise a default unbound socket is used.
                socket = (network == null || (socketFactory = network.getSocketFactory()) == null) ? null : socketFactory.createSocket();
            }
            if (socket == null) {
                socket = new Socket();
            }
            // Disables Nagle's algorithm so small command frames leave at once instead of being
            // batched.
            socket.setTcpNoDelay(true);
            // Blocks for up to 5000 ms. On failure the exception propagates and no field has been
            // changed yet.
            socket.connect(new InetSocketAddress(this.host, this.port), 5000);
            this.socket = socket;
            // output is assigned before connected becomes true, so a thread that sees connected
            // can already write.
            this.output = socket.getOutputStream();
            this.connected = true;
            // Starts a daemon thread named bike-reader with this connection and the socket;
            // connect returns without waiting for it.
            ThreadsKt.thread(true, true, null, "bike-reader", -1, new IndexedTask(this, 7, socket));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void disconnect() {
        // A second call finds connected false and socket null and returns, so repeated calls do
        // nothing.
        if (!this.connected && this.socket == null) {
            return;
        }
        this.connected = false;
        try {
            Socket socket = this.socket;
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable th) {
            // A failing close is recorded as a discarded failure so that cleanup continues.
            ResultKt.createFailure(th);
        }
        this.socket = null;
        this.output = null;
        synchronized (this.monitor) {
            // Wakes threads blocked in sendFrameAsync or request; they see connected false and
            // stop waiting.
            this.monitor.notifyAll();
        }
        Function0 task = this.listener;
        if (task != null) {
            task.invoke();
        }
    }

    public final void write(byte[] bytes) {
        try {
            OutputStream outputStream = this.output;
            // Checked before the lock is taken. The IOException escapes unchecked through
            // sneakyThrow.
            if (outputStream == null) {
                throw new IOException("sin conexi\u00f3n");
            }
            ReentrantLock reentrantLock = this.writeLock;
            // Serializes writers so the bytes of two frames never interleave on the stream.
            reentrantLock.lock();
            try {
                try {
                    outputStream.write(bytes);
                    outputStream.flush();
                } catch (IOException e) {
                    this.lastError = e.toString();
                    throw e;
                }
                // The counters change only after a successful flush; a failed write leaves them as
                // they were.
                this.kbSent += bytes.length / 1024;
                this.lastWriteTime = System.currentTimeMillis();
            } finally {
                reentrantLock.unlock();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Reserves a sequence under monitor, then writes outside it, so the socket write does not
     * block onPacket.
     */
    public static void sendFrameAsync(BikeConnection2 connection, byte[] frameData) {
        try {
            int seq;
            synchronized (connection.monitor) {
                seq = connection.sequence;
                // Keep at most three unacknowledged frames in flight, waiting up to 3 s.
                long deadline = System.currentTimeMillis() + 3000;
                // Example: with ackSeq -1, sequence 3 gives 3 - (-1) = 4 > 3, so it waits until an
                // acknowledgement raises ackSeq to 0 or more. After 3 s, or on disconnect, the
                // loop exits and the frame is sent anyway.
                while (seq - connection.ackSeq > 3 && connection.connected) {
                    long remaining = deadline - System.currentTimeMillis();
                    if (remaining <= 0) {
                        break;
                    } else {
                        connection.monitor.wait(remaining);
                    }
                }
                // The sequence is used up even when the wait timed out.
                connection.sequence++;
            }
            connection.write(FrameCodec.buildDataFrame(frameData, seq, 0, 0, 0, false, 60));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final Frame request(long timeoutMs, int cmd, byte[] payload) {
        try {
            Intrinsics.checkNotNullParameter(payload, "payload");
            // Held for the whole exchange so that concurrent requests cannot overwrite each
            // other's reply in the shared slot.
            ReentrantLock reentrantLock = this.requestLock;
            reentrantLock.lock();
            try {
                synchronized (this.monitor) {
                    // Clears any leftover reply before sending so that an earlier frame is not
                    // returned.
                    this.response = null;
                }
                write(FrameCodec.buildFrame(cmd, payload));
                long deadline = System.currentTimeMillis() + timeoutMs;
                Object obj = this.monitor;
                synchronized (obj) {
                    while (true) {
                        // Loops past spurious wakeups and past notifications for acknowledgements.
                        // It exits when a reply arrives, the link drops or the deadline passes.
                        if (this.response == null && this.connected) {
                            long remaining = deadline - System.currentTimeMillis();
                            if (remaining <= 0) {
                                break;
                            }
                            this.monitor.wait(remaining);
                        } else {
                            break;
                        }
                    }
                    // Null means timeout or disconnect; otherwise this is the first frame with
                    // command 50, 51 or 52 received after the send.
                    return this.response;
                }
            } finally {
                reentrantLock.unlock();
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final void onPacket(Frame frame) {
        synchronized (this.monitor) {
            // Command 160 with status 0 carries the last acknowledged sequence number.
            if (frame.cmd == 160 && frame.payload.length >= 5 && frame.payload[0] == 0) {
                // Reads bytes 1 to 4 as little-endian: payload 00 05 00 00 00 sets ackSeq to 5.
                this.ackSeq = ByteBuffer.wrap(frame.payload, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                this.lastHeartbeat = SystemClock.elapsedRealtime();
            } else if (frame.cmd == 50 || frame.cmd == 51 || frame.cmd == 52) {
                this.response = frame;
            } else {
                // Formats at most the first 24 payload bytes as hex and ends with "..." when the
                // payload was cut.
                String hexDump = CollectionsKt.joinToString(ArraysKt.take(frame.payload, 24), " ", "", "", -1, "...", HexByteFormatter.INSTANCE);
                LicenseRemote.logInfo("Tablero", String.format("mensaje propio cmd=%02x (%d bytes): %s", Arrays.copyOf(new Object[]{Integer.valueOf(frame.cmd), Integer.valueOf(frame.payload.length), hexDump}, 3)));
            }
            // Notifies on every frame so that both throttled senders and pending requests check
            // their conditions again.
            this.monitor.notifyAll();
        }
    }

    public final void sendNotification(String source, String title, String text) {
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(text, "text");
        // Sends command 165 with the three texts packed by FrameCodec; source is not null-checked
        // here.
        write(FrameCodec.buildFrame(165, FrameCodec.encodeTexts(source, title, text)));
    }

    public final void sendFrame(int first, int second, byte[] data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Uses the counter value before the increment, so after syncClock the first frame carries
        // 0.
        byte[] frameBytes = FrameCodec.buildDataFrame(data, this.frameCounter, 2, first, second, false, 32);
        this.frameCounter++;
        write(frameBytes);
        // Counts only frames whose write returned without throwing.
        this.framesSent++;
    }

    public final void syncClock() {
        // Makes two request round trips in sequence, each waiting up to 1500 ms.
        refreshScreenSize();
        this.frameCounter = 0;
        Frame reply = request(1500L, 160, new byte[]{7});
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        // Example: a reply with cmd 50 appends " respuesta 32" (hex) to the HH:mm:ss time; with no
        // reply " sin respuesta" is appended instead.
        this.status = time + (reply == null ? " sin respuesta" : " respuesta " + String.format("%02x", Arrays.copyOf(new Object[]{Integer.valueOf(reply.cmd)}, 1)));
    }

    public final void sendModeChange() {
        // Issues two requests in order, each waiting up to 1500 ms; both replies are ignored.
        request(1500L, 160, new byte[]{2});
        request(1500L, 160, new byte[]{5});
    }

    public final void refreshScreenSize() {
        Frame reply = request(1500L, 176, new byte[]{1, 0, 1});
        if (reply == null) {
            return;
        }
        byte[] payload = reply.payload;
        // At least 8 bytes are needed because width and height sit at indexes 4 to 7.
        if (payload.length < 8) {
            return;
        }
        // Reads big-endian values: bytes 03 20 01 60 give 800 by 352.
        int width = ((payload[4] & 255) << 8) | (payload[5] & 255);
        int height = ((payload[6] & 255) << 8) | (payload[7] & 255);
        // A width outside 200–2000 or a height outside 100–1200 is ignored, and the previous size
        // stays.
        if (200 <= width && width < 2001 && 100 <= height && height < 1201) {
            this.screenWidth = width;
            this.screenHeight = height;
        }
    }

    public final LinkedHashMap readDeviceInfo() {
        Frame reply = request(2500L, 253, new byte[]{0});
        if (reply == null) {
            return null;
        }
        byte[] payload = reply.payload;
        // The reply must start with byte 0xFC, which is -4 as a signed byte; anything else yields
        // null.
        if (payload == null || payload.length == 0 || payload[0] != -4) {
            return null;
        }
        Map labels = MapsKt.mapOf(new Pair[]{new Pair(1, "Modelo"), new Pair(2, "Hardware"), new Pair(3, "MCU"), new Pair(4, "Firmware")});
        LinkedHashMap info = new LinkedHashMap();
        // Entries are tag, length, then a big-endian value of that length.
        int offset = 1;
        // Example: FC 04 02 01 2C parses tag 4, length 2 and value 0x012C = 300, stored as
        // Firmware = 300. Unknown tags still advance offset, and an entry that runs past the end
        // stops parsing but keeps the earlier entries.
        while (offset + 2 <= payload.length) {
            int tag = payload[offset] & 255;
            int length = payload[offset + 1] & 255;
            if (offset + 2 + length > payload.length) {
                break;
            }
            int value = 0;
            for (int index = 0; index < length; index++) {
                value = (value << 8) | (payload[offset + 2 + index] & 255);
            }
            String label = (String) labels.get(Integer.valueOf(tag));
            if (label != null) {
                info.put(label, Integer.valueOf(value));
            }
            offset += length + 2;
        }
        // Returns an empty map when the reply holds only the leading byte.
        return info;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
