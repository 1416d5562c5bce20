// Stand-in for the dash-unit device, used by tests and the start command on this machine only. It
// can also stand in for the command port of the projector server that the app starts on the phone
// through wireless debugging (startProjector), the remote-control channel whose video goes on to
// the dash.
package stubs.dash;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain TCP stand-in of the dash unit. Frames: {@code FE FE FE FE cmd len_h len_l cks payload pcks}
 * with cks = (len_h + len_l) & 0xff and pcks = sum(cmd..last payload byte) & 0xff. Stream frames
 * (0x1D) count their length in 32-byte blocks, carry a 32-byte LE info header and have no pcks.
 * Every answer the app waits for is a 0x32 frame whose payload carries the data.
 */
public final class DashUnit {
    public static final int ACK = 0x32, REALDATA = 0x06, STREAM = 0x1D, NAV_MODE = 0xA0;
    public static final int NOTIFY_POSTED = 0xA5, NOTIFY_REMOVED = 0xA6, SCREEN = 0xB0, DEVICE_INFO = 0xFD;

    /** One frame received from the app. For 0x1D the payload is the 32-byte info header only. */
    public record Received(int cmd, byte[] payload, boolean checksumOk) {
        @Override public String toString() {
            return String.format("cmd=%02x len=%d ok=%s", cmd, payload.length, checksumOk);
        }
    }

    /** A 0xA5/0xA6 payload decoded; pkg is null when the app sent only two texts. */
    public record Notice(int cmd, String pkg, String title, String text) {}

    private final int requestedPort;
    private ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    private final List<Received> log = new ArrayList<>();      // guarded by itself
    private final List<Notice> notices = new ArrayList<>();    // guarded by log
    private final Map<Socket, int[]> readingsOf = new IdentityHashMap<>();   // guarded by log
    private final ByteArrayOutputStream h264 = new ByteArrayOutputStream();
    private volatile byte[] lastJpeg;
    private volatile int lastJpegId = -1;
    private volatile boolean silent;
    private volatile boolean verbose;
    private volatile boolean engineRunning = true;
    private volatile int mode = -1;
    private volatile int width = 800, height = 352;
    private int connections, frames, jpegFrames, h264Frames, badChecksums, readings;
    private ServerSocket projector;
    private final List<Socket> projectorClients = new ArrayList<>();
    private final List<String> projectorCommands = new ArrayList<>();   // guarded by log

    public DashUnit() { this(0); }

    public DashUnit(int port) { this.requestedPort = port; }

    public static void main(String[] args) throws Exception {
        DashUnit unit = new DashUnit(args.length > 0 ? Integer.parseInt(args[0]) : 8200);
        unit.verbose = true;
        unit.start();
        System.out.println("dash stand-in listening on 127.0.0.1:" + unit.port() + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    public synchronized DashUnit start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "dash-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        dropConnections();
        if (projector != null) try { projector.close(); } catch (IOException ignored) { }
        for (Socket s : currentProjectorClients()) try { s.close(); } catch (IOException ignored) { }
    }

    // ---- the projector server's command port ----

    /** The port app.bike.CommandClient connects to on the phone itself. */
    public static final int PROJECTOR_PORT = 47321;

    /**
     * Listens on 127.0.0.1:47321 as the phone's projector server does. Messages both ways are a type
     * byte, a 4-byte big-endian length and the payload: the app sends 'C' commands (UTF-8 text), the
     * server answers with text ('R') or sends the shown app's H.264 video ('V', {@link #sendVideo}).
     * TASKS lists two apps, START and LAUNCH answer "ok"; every command is logged.
     */
    public synchronized DashUnit startProjector() throws IOException {
        projector = new ServerSocket(PROJECTOR_PORT, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!projector.isClosed()) {
                try {
                    Socket s = projector.accept();
                    synchronized (projectorClients) { projectorClients.add(s); }
                    Thread c = new Thread(() -> serveProjector(s), "projector-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "projector-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Every command received on the projector port, in order. */
    public List<String> projectorCommands() { synchronized (log) { return new ArrayList<>(projectorCommands); } }

    /** First command starting with prefix (waiting up to timeoutMs for one), or null. */
    public String awaitProjectorCommand(String prefix, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (String c : projectorCommands) if (c.startsWith(prefix)) return c;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    public int openProjectorConnections() { synchronized (projectorClients) { return projectorClients.size(); } }

    /** Sends one 'V' message (H.264 of the app shown) to every client of the projector port. */
    public void sendVideo(byte[] h264) {
        for (Socket s : currentProjectorClients()) try { projectorMessage(s, 'V', h264); } catch (IOException ignored) { }
    }

    private List<Socket> currentProjectorClients() { synchronized (projectorClients) { return new ArrayList<>(projectorClients); } }

    private static void projectorMessage(Socket s, char type, byte[] payload) throws IOException {
        DataOutputStream o = new DataOutputStream(s.getOutputStream());
        synchronized (s) { o.writeByte(type); o.writeInt(payload.length); o.write(payload); o.flush(); }
    }

    private void serveProjector(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                int type = in.readUnsignedByte();
                byte[] p = new byte[in.readInt()];
                in.readFully(p);
                if (type != 'C') continue;
                String cmd = new String(p, StandardCharsets.UTF_8);
                synchronized (log) { projectorCommands.add(cmd); log.notifyAll(); }
                if (verbose) System.out.println("<- projector " + cmd);
                String reply = cmd.equals("TASKS") ? "1 com.waze;2 com.spotify.music"
                        : cmd.startsWith("START ") || cmd.startsWith("LAUNCH ") ? "ok" : null;
                if (reply != null) projectorMessage(s, 'R', reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // closed by the app (after STOP) or by stop()
        } finally {
            synchronized (projectorClients) { projectorClients.remove(s); }
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                synchronized (clients) { clients.add(s); }
                synchronized (log) { connections++; log.notifyAll(); }
                Thread t = new Thread(() -> serve(s), "dash-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- test controls ----

    /** Closes every current client socket so the app's reconnect logic runs. */
    public void dropConnections() {
        synchronized (clients) {
            for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
            clients.clear();
        }
    }

    /** While silent the unit still reads and logs frames but sends nothing back. */
    public void setSilent(boolean on) { silent = on; }

    /** Engine off gives rpm 0, speed 0, side stand down and a resting battery voltage. */
    public void setEngineRunning(boolean on) { engineRunning = on; }

    public void setScreenSize(int w, int h) { width = w; height = h; }

    /** Writes the bytes as they are to every connected client. */
    public void sendRaw(byte[] bytes) {
        for (Socket s : currentClients()) try { write(s, bytes); } catch (IOException ignored) { }
    }

    /** A command-style frame exactly as the app builds and parses them. */
    public static byte[] frame(int cmd, byte[] payload) {
        int len = payload.length, h = (len >> 8) & 0xFF, l = len & 0xFF;
        byte[] out = new byte[9 + len];
        out[0] = out[1] = out[2] = out[3] = (byte) 0xFE;
        out[4] = (byte) cmd; out[5] = (byte) h; out[6] = (byte) l; out[7] = (byte) ((h + l) & 0xFF);
        System.arraycopy(payload, 0, out, 8, len);
        int sum = 0;
        for (int i = 4; i < 8 + len; i++) sum += out[i] & 0xFF;
        out[8 + len] = (byte) sum;
        return out;
    }

    // ---- what a test can look at ----

    public List<Received> received() { synchronized (log) { return new ArrayList<>(log); } }

    public void clearLog() { synchronized (log) { log.clear(); } }

    /** First logged frame with this cmd (waiting up to timeoutMs for one), or null. */
    public Received awaitCommand(int cmd, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (Received r : log) if (r.cmd == cmd) return r;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    /** Waits until at least n connections have been accepted since start. */
    public boolean awaitConnections(int n, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (connections < n) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return false;
                log.wait(left);
            }
            return true;
        }
    }

    public List<Notice> notifications() { synchronized (log) { return new ArrayList<>(notices); } }
    public byte[] lastJpeg() { return lastJpeg; }
    public int lastJpegFrameId() { return lastJpegId; }
    public byte[] h264() { synchronized (h264) { return h264.toByteArray(); } }
    /** Last 0xA0 mode byte the app asked for (2 exit, 3 mirror exit, 5 simple, 6 map, 7 mirror), -1 if none. */
    public int mode() { return mode; }
    public int connectionCount() { synchronized (log) { return connections; } }
    public int openConnections() { synchronized (clients) { return clients.size(); } }
    public int frameCount() { synchronized (log) { return frames; } }
    public int jpegFrameCount() { synchronized (log) { return jpegFrames; } }
    public int h264FrameCount() { synchronized (log) { return h264Frames; } }
    public int badChecksumCount() { synchronized (log) { return badChecksums; } }
    public int vehicleReadings() { synchronized (log) { return readings; } }

    // ---- link ----

    private List<Socket> currentClients() { synchronized (clients) { return new ArrayList<>(clients); } }

    private static void write(Socket s, byte[] bytes) throws IOException {
        OutputStream o = s.getOutputStream();
        synchronized (s) { o.write(bytes); o.flush(); }
    }

    private void serve(Socket s) {
        byte[] buf = new byte[0];
        byte[] chunk = new byte[16384];
        try (s) {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(chunk)) >= 0) {
                byte[] joined = Arrays.copyOf(buf, buf.length + n);
                System.arraycopy(chunk, 0, joined, buf.length, n);
                int used = parse(s, joined);
                buf = Arrays.copyOfRange(joined, used, joined.length);
            }
        } catch (IOException ignored) {
            // closed by the app, by dropConnections() or by stop()
        } finally {
            synchronized (clients) { clients.remove(s); }
        }
    }

    /** Handles every whole frame in b and returns how many bytes were consumed. */
    private int parse(Socket s, byte[] b) throws IOException {
        int i = 0;
        while (true) {
            int start = -1;
            for (int k = i; k + 3 < b.length; k++) {
                if (b[k] == (byte) 0xFE && b[k + 1] == (byte) 0xFE && b[k + 2] == (byte) 0xFE && b[k + 3] == (byte) 0xFE) { start = k; break; }
            }
            if (start < 0) return Math.max(i, b.length - 3);
            i = start;
            if (b.length - i < 8) return i;
            int cmd = b[i + 4] & 0xFF, h = b[i + 5] & 0xFF, l = b[i + 6] & 0xFF;
            if (((h + l) & 0xFF) != (b[i + 7] & 0xFF)) { i++; continue; }   // false sync
            int len = (h << 8) | l;
            if (cmd == STREAM) {
                int total = 8 + len * 32;
                if (b.length - i < total) return i;
                handleStream(s, Arrays.copyOfRange(b, i + 8, i + total));
                i += total;
            } else {
                int total = 9 + len;
                if (b.length - i < total) return i;
                int sum = 0;
                for (int k = i + 4; k < i + 8 + len; k++) sum += b[k] & 0xFF;
                boolean ok = (sum & 0xFF) == (b[i + 8 + len] & 0xFF);
                handleCommand(s, cmd, Arrays.copyOfRange(b, i + 8, i + 8 + len), ok);
                i += total;
            }
        }
    }

    private void record(Received r) {
        synchronized (log) {
            frames++;
            if (!r.checksumOk) badChecksums++;
            log.add(r);
            log.notifyAll();
        }
        if (verbose && r.cmd != STREAM) System.out.println("<- " + r + " " + hex(r.payload, 24));
    }

    private void reply(Socket s, int cmd, byte[] payload) throws IOException {
        if (silent) return;
        write(s, frame(cmd, payload));
        if (verbose) System.out.println(String.format("-> cmd=%02x %s", cmd, hex(payload, 24)));
    }

    private void handleCommand(Socket s, int cmd, byte[] p, boolean ok) throws IOException {
        if (!ok) { record(new Received(cmd, p, false)); return; }   // a bad pcks is logged, not answered
        if (cmd == NOTIFY_POSTED || cmd == NOTIFY_REMOVED) {
            Notice n = decodeNotice(cmd, p);
            synchronized (log) { if (n != null) notices.add(n); }
            record(new Received(cmd, p, true));
            return;                                                  // the app waits for nothing here
        }
        byte[] answer;
        switch (cmd) {
            case REALDATA -> answer = vehiclePayload(s);
            case SCREEN -> answer = new byte[] {1, 0, 1, 0,
                    (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height};
            case DEVICE_INFO -> answer = new byte[] {(byte) 0xFC,
                    1, 2, 0x00, 0x25,          // Modelo   = 0x0025
                    2, 1, 0x03,                // Hardware = 3
                    3, 2, 0x01, 0x02,          // MCU      = 0x0102
                    4, 3, 0x01, 0x04, 0x07};   // Firmware = 0x010407
            case NAV_MODE -> {
                if (p.length > 0) mode = p[0] & 0xFF;
                answer = new byte[] {(byte) cmd, p.length > 0 ? p[0] : 0};
            }
            default -> answer = new byte[] {(byte) cmd, 0};
        }
        record(new Received(cmd, p, true));
        reply(s, ACK, answer);
    }

    private void handleStream(Socket s, byte[] body) throws IOException {
        ByteBuffer hdr = ByteBuffer.wrap(body, 0, 32).order(ByteOrder.LITTLE_ENDIAN);
        int dataLen = hdr.getInt();
        int sum = hdr.getShort() & 0xFFFF;
        hdr.get();                                   // port
        int kind = hdr.get() & 0xFF;
        int frameId = hdr.getInt();
        boolean ok = dataLen >= 0 && 32 + dataLen <= body.length;
        byte[] data = ok ? Arrays.copyOfRange(body, 32, 32 + dataLen) : new byte[0];
        int got = 0;
        for (byte x : data) got += x & 0xFF;
        ok = ok && (got & 0xFFFF) == sum;
        synchronized (log) { if (ok && kind == 0) jpegFrames++; if (ok && kind == 2) h264Frames++; }
        record(new Received(STREAM, Arrays.copyOf(body, 32), ok));
        if (!ok) return;
        if (kind == 2) {
            synchronized (h264) {
                if (h264.size() > (64 << 20)) h264.reset();     // keep a long manual run bounded
                h264.write(data, 0, data.length);
            }
        } else {
            lastJpeg = data;
            lastJpegId = frameId;
            // 0xA0 counter: 0x00 then the LE id of the last map frame handled; the app keeps at
            // most three frames ahead of it.
            reply(s, NAV_MODE, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putInt(frameId).array());
        }
    }

    /**
     * Next reading of the 0x06 answer: 0x02 then [tag][len][value LE] records. Each link counts its
     * own readings, so the app's two links (one per engine) are handed the same run of values.
     */
    private byte[] vehiclePayload(Socket s) {
        int n;
        synchronized (log) { readings++; n = readingsOf.computeIfAbsent(s, k -> new int[1])[0]++; }
        boolean on = engineRunning;
        int speed = on ? 40 + (n * 7) % 60 : 0;
        int rpm = on ? 2000 + (n * 137) % 4000 : 0;
        int fuel = 8 - (n / 10) % 9;
        int volts = on ? 138 + n % 4 : 124;
        LocalTime t = LocalTime.now();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(2);
        tag(o, 1, 0, 1);                       // 0 = metric
        tag(o, 2, speed, 1);                   // km/h
        tag(o, 3, rpm, 2);
        tag(o, 4, fuel, 1);                    // bars out of 8
        tag(o, 6, 123450 + n * 3, 4);          // odometer, tenths of km
        tag(o, 8, 1000 + n * 3, 4);            // trip A, tenths
        tag(o, 9, 50 + n * 3, 4);              // trip B, tenths
        tag(o, 10, volts, 2);                  // battery, tenths of V
        o.write(21); o.write(3); o.write(t.getHour()); o.write(t.getMinute()); o.write(t.getSecond());
        tag(o, 27, (n / 5) % 2 == 0 ? 1 : 0, 1);   // TCS on/off, flips every 5 readings
        tag(o, 29, on ? 0x00 : 0x80, 1);       // top bit = side stand down
        return o.toByteArray();
    }

    private static void tag(ByteArrayOutputStream o, int tag, long value, int len) {
        o.write(tag);
        o.write(len);
        for (int k = 0; k < len; k++) o.write((int) (value >> (8 * k)) & 0xFF);
    }

    /** Three (or two) length bytes first, then the UTF-8 texts back to back. */
    static Notice decodeNotice(int cmd, byte[] p) {
        for (int count = 3; count >= 2; count--) {
            if (p.length < count) continue;
            int total = count;
            for (int k = 0; k < count; k++) total += p[k] & 0xFF;
            if (total != p.length) continue;
            String[] t = new String[count];
            int off = count;
            for (int k = 0; k < count; k++) {
                int len = p[k] & 0xFF;
                t[k] = new String(p, off, len, StandardCharsets.UTF_8);
                off += len;
            }
            return count == 3 ? new Notice(cmd, t[0], t[1], t[2]) : new Notice(cmd, null, t[0], t[1]);
        }
        return null;
    }

    private static String hex(byte[] b, int max) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < Math.min(b.length, max); k++) sb.append(String.format("%02x ", b[k]));
        return b.length > max ? sb + "..." : sb.toString().trim();
    }
}
