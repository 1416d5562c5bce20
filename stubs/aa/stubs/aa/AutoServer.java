// Stand-in for the phone's Android Auto head-unit server (Android Auto's developer option
// «Iniciar servidor unidad principal»: TLS on 127.0.0.1:5277), used by tests on this machine only.
package stubs.aa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Plain stand-in of the phone's Android Auto acting as the server a head unit connects to. Framing
 * as AndroidAutoSession uses it: {@code channel, flags, u16 length, payload}, flags 1 first, 2 last,
 * 8 encrypted; a message is a u16 id and its body, fields protobuf-style. It answers the version
 * request, runs the TLS handshake as the server (messages 3, then the head unit's 4), asks for the
 * service discovery (5/6) and records what the head unit says it is, opens the channels (7/8),
 * sets up and starts the video (channel 2: 32768, 32769) and then keeps sending its screen on
 * channel 2. The "video" of this stand-in is a PNG picture per frame. The screen is a small
 * launcher: a home screen with the app-list button at the bottom right, the app list (Waze,
 * Google Maps, and the light «inicio» stripe at the bottom right) and the app opened from it.
 * Touches and keys the head unit sends (channel 3) are recorded and act on that screen.
 */
public final class AutoServer {
    public static final int PORT = 5277;
    public static final String HOME = "inicio", APPS = "apps", WAZE = "Waze", MAPS = "Google Maps";

    /** A message the head unit sent, its body decrypted. */
    public record Message(int channel, int id, byte[] body) {}
    /** A touch in the video's pixels (action 0 down, 1 up, 2 move). */
    public record Touch(int x, int y, int action) {}
    public record Key(int code, boolean down) {}

    private final List<Message> log = new ArrayList<>();       // guarded by itself
    private final List<Touch> touches = new ArrayList<>();     // guarded by log
    private final List<Key> keys = new ArrayList<>();          // guarded by log
    private final List<String> opened = new ArrayList<>();     // guarded by log
    private ServerSocket server;
    private volatile Socket client;
    private volatile boolean videoStarted;
    private volatile String clientSubject;
    private volatile int connections, videoAcks, swipes, framesSent;
    private volatile boolean closed;
    private volatile int generation;
    private volatile String screen = HOME;
    private volatile int videoWidth = 800, videoHeight = 480, marginY = 128, density, resolution;
    private volatile String model;
    private int downX, downY;
    private final Object screenLock = new Object();

    // ---- life ----

    public synchronized AutoServer start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread t = new Thread(this::acceptLoop, "aa-server-accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    /** Closes the current connection, as when the phone's Android Auto drops it. */
    public void dropClient() {
        Socket s = client;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        Socket s = client;
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                client = s;
                int gen;
                synchronized (log) { connections++; closed = false; screen = HOME; gen = ++generation; }
                Thread t = new Thread(() -> serve(s, gen), "aa-server-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- what a test can look at ----

    public int connections() { return connections; }
    /** Subject of the certificate the head unit presented in the handshake, null before. */
    public String clientSubject() { return clientSubject; }
    /** The head unit's video size, the height it leaves out (margin) and its dpi, from its discovery answer. */
    public int videoWidth() { return videoWidth; }
    public int videoHeight() { return videoHeight; }
    public int marginY() { return marginY; }
    public int density() { return density; }
    /** Video resolution code the head unit asked for: 1 is 800x480, 2 is 1280x720. */
    public int resolution() { return resolution; }
    public String model() { return model; }
    public boolean videoStarted() { return videoStarted; }
    public int videoAcks() { return videoAcks; }
    public int framesSent() { return framesSent; }
    /** True once the head unit closed the connection. */
    public boolean closed() { return closed; }
    public String screen() { return screen; }
    public int swipes() { return swipes; }
    public List<Message> received() { synchronized (log) { return new ArrayList<>(log); } }
    public List<Touch> touches() { synchronized (log) { return new ArrayList<>(touches); } }
    public List<Key> keys() { synchronized (log) { return new ArrayList<>(keys); } }
    /** Apps opened by a tap on their icon, in order. */
    public List<String> opened() { synchronized (log) { return new ArrayList<>(opened); } }
    /** The picture it last sent, as PNG. */
    public byte[] lastPicture() { return picture(screen); }

    // ---- session ----

    private DataInputStream in;
    private OutputStream out;
    private SSLEngine engine;
    private final Object writeLock = new Object();
    private final ByteBuffer netIn = ByteBuffer.allocate(1 << 19);

    private void serve(Socket s, int gen) {
        try (s) {
            netIn.clear();
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            byte[] version = readFrame(s).payload;   // 00 01: version request
            if (id(version) != 1) throw new IOException("no version request");
            writeFrame(0, 3, new byte[] {0, 2, 0, 1, 0, 1, 0, 0});
            handshake(s);
            byte[] done = readFrame(s).payload;      // 00 04: authentication done, in clear
            if (id(done) != 4) throw new IOException("no authentication message");
            send(0, 5, string(1, "Android Auto stand-in"));
            Thread video = new Thread(() -> videoLoop(gen), "aa-server-video");
            video.setDaemon(true);
            video.start();
            while (true) {
                Frame f = readFrame(s);
                byte[] plain = (f.flags & 8) != 0 ? decrypt(f.payload) : f.payload;
                if (plain.length >= 2) handle(f.channel, id(plain), java.util.Arrays.copyOfRange(plain, 2, plain.length));
            }
        } catch (IOException e) {
            // the head unit closed the connection, or stop()
        } finally {
            if (gen == generation) {
                videoStarted = false;
                closed = true;
            }
            synchronized (screenLock) { screenLock.notifyAll(); }
        }
    }

    private void handle(int channel, int id, byte[] body) throws IOException {
        synchronized (log) { log.add(new Message(channel, id, body)); }
        if (channel == 0 && id == 6) {
            readDiscovery(body);
            for (int ch : new int[] {1, 2, 3, 7}) send(ch, 7, varint(1, ch));
            // Setup and start go out back to back, without waiting for the head unit's reply to
            // the setup. Android Auto waits for that reply before it starts the video.
            send(2, 32768, varint(1, 3));
            send(2, 32769, varint(1, 0));
            videoStarted = true;
            synchronized (screenLock) { screenLock.notifyAll(); }
        } else if (channel == 2 && id == 32772) {
            videoAcks++;
        } else if (channel == 3 && id == 32769) {
            input(body);
        }
    }

    private void videoLoop(int gen) {
        synchronized (screenLock) {
            while (gen == generation && !closed) {
                try {
                    if (videoStarted) {
                        // A frame goes out every 200 ms or on a screen change, whether or not
                        // earlier frames were acknowledged; acks are only counted. Android Auto
                        // holds back frames beyond the number of unacknowledged ones the head unit
                        // allows.
                        send(2, 1, picture(screen));
                        framesSent++;
                    }
                    screenLock.wait(200);
                } catch (IOException | InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void show(String next) {
        synchronized (screenLock) {
            screen = next;
            screenLock.notifyAll();
        }
    }

    // ---- input ----

    private void input(byte[] body) {
        for (Field f : fields(body)) {
            if (f.num == 3) {                           // a touch
                int x = 0, y = 0, action = 0;
                for (Field t : fields(f.bytes)) {
                    if (t.num == 1) for (Field p : fields(t.bytes)) {
                        if (p.num == 1) x = (int) p.value;
                        if (p.num == 2) y = (int) p.value;
                    }
                    if (t.num == 3) action = (int) t.value;
                }
                synchronized (log) { touches.add(new Touch(x, y, action)); }
                touch(x, y, action);
            } else if (f.num == 4) {                    // a key
                for (Field k : fields(f.bytes)) if (k.num == 1) {
                    int code = 0; boolean down = false;
                    for (Field v : fields(k.bytes)) {
                        if (v.num == 1) code = (int) v.value;
                        if (v.num == 2) down = v.value != 0;
                    }
                    synchronized (log) { keys.add(new Key(code, down)); }
                    if (code == 4 && !down && !screen.equals(HOME)) show(HOME);
                }
            }
        }
    }

    private void touch(int x, int y, int action) {
        if (action == 0) { downX = x; downY = y; return; }
        if (action != 1) return;
        if (Math.abs(y - downY) > 24 || Math.abs(x - downX) > 24) { swipes++; return; }
        // Taps are in video pixels of the area the head unit shows; the launcher is laid out in
        // 800-wide units.
        float s = videoWidth / 800f;
        int ux = Math.round(x / s), uy = Math.round(y / s);
        int uiHeight = Math.round((videoHeight - marginY) / s);
        boolean corner = Math.hypot(ux - 764, uy - (uiHeight - 41)) < 30;
        if (screen.equals(APPS)) {
            if (corner) show(HOME);
            else if (Math.hypot(ux - WAZE_X, uy - WAZE_Y) <= WAZE_R) open(WAZE);
            else if (ux >= MAPS_X && ux < MAPS_X + ICON && uy >= MAPS_Y && uy < MAPS_Y + ICON) open(MAPS);
        } else if (corner) {
            show(APPS);
        }
    }

    private void open(String app) {
        synchronized (log) { opened.add(app); }
        show(app);
    }

    // ---- the screen ----

    static final int WAZE_X = 160, WAZE_Y = 110, WAZE_R = 28, MAPS_X = 300, MAPS_Y = 82, ICON = 48;
    static final Color HOME_BG = new Color(30, 96, 60), APPS_BG = new Color(20, 20, 28);
    static final Color WAZE_BLUE = new Color(60, 180, 230);
    private final java.util.Map<String, byte[]> pictures = new java.util.HashMap<>();

    /** The launcher's picture for a screen, at the video size with the head unit's margin. */
    private synchronized byte[] picture(String which) {
        String key = which + videoWidth + "x" + videoHeight + "/" + marginY;
        byte[] png = pictures.get(key);
        if (png != null) return png;
        BufferedImage img = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, videoWidth, videoHeight);
        float s = videoWidth / 800f;
        int top = marginY / 2;
        int uiHeight = Math.round((videoHeight - marginY) / s);
        g.translate(0, top);
        g.scale(s, s);
        boolean apps = which.equals(APPS);
        g.setColor(apps ? APPS_BG : which.equals(WAZE) ? new Color(40, 48, 70) : which.equals(MAPS) ? new Color(230, 226, 214) : HOME_BG);
        g.fillRect(0, 0, 800, uiHeight);
        if (apps) {
            g.setColor(WAZE_BLUE);
            g.fillOval(WAZE_X - WAZE_R, WAZE_Y - WAZE_R, 2 * WAZE_R, 2 * WAZE_R);
            g.drawImage(mapsIcon(ICON), MAPS_X, MAPS_Y, null);
            g.setColor(Color.WHITE);                          // «inicio», lit in the app list
            g.fillRect(742, uiHeight - 52, 46, 22);
        } else {
            g.setColor(new Color(90, 96, 110));               // the app-list button
            g.fillOval(764 - 16, uiHeight - 41 - 16, 32, 32);
        }
        g.dispose();
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            png = o.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        pictures.put(key, png);
        return png;
    }

    /** The Google Maps icon as this launcher draws it, size x size. */
    public static BufferedImage mapsIcon(int size) {
        BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = icon.createGraphics();
        float k = size / 48f;
        g.scale(k, k);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 48, 48);
        g.setColor(new Color(52, 168, 83));    // green
        g.fillRect(4, 4, 20, 20);
        g.setColor(new Color(251, 188, 4));    // yellow
        g.fillRect(24, 24, 20, 20);
        g.setColor(new Color(66, 133, 244));   // blue
        g.fillRect(24, 4, 20, 20);
        g.setColor(new Color(234, 67, 53));    // the red pin
        g.fillOval(14, 8, 20, 20);
        g.fillRect(22, 26, 4, 16);
        g.dispose();
        return icon;
    }

    // ---- discovery ----

    private void readDiscovery(byte[] body) {
        for (Field f : fields(body)) {
            if (f.num == 3 && f.bytes != null) model = new String(f.bytes, java.nio.charset.StandardCharsets.UTF_8);
            if (f.num != 1) continue;
            List<Field> service = fields(f.bytes);
            long id = service.isEmpty() ? -1 : service.get(0).value;
            for (Field part : service) {
                if (id == 2 && part.num == 3) {
                    for (Field media : fields(part.bytes)) if (media.num == 4) for (Field w : fields(media.bytes)) {
                        if (w.num == 1) resolution = (int) w.value;
                        if (w.num == 4) marginY = (int) w.value;
                        if (w.num == 5) density = (int) w.value;
                    }
                }
                if (id == 3 && part.num == 4) {
                    for (Field codecs : fields(part.bytes)) if (codecs.num == 2) for (Field d : fields(codecs.bytes)) {
                        if (d.num == 1) videoWidth = (int) d.value;
                        if (d.num == 2) videoHeight = (int) d.value;
                    }
                }
            }
        }
    }

    // ---- wire ----

    private record Frame(int channel, int flags, byte[] payload) {}

    private Frame readFrame(Socket s) throws IOException {
        ByteArrayOutputStream joined = null;
        while (true) {
            int channel = in.readUnsignedByte();
            int flags = in.readUnsignedByte();
            int length = in.readUnsignedShort();
            if ((flags & 3) == 1) in.readInt();
            byte[] payload = new byte[length];
            in.readFully(payload);
            if ((flags & 3) == 3) return new Frame(channel, flags, payload);
            if ((flags & 1) != 0 || joined == null) joined = new ByteArrayOutputStream();
            joined.write(payload);
            if ((flags & 2) != 0) return new Frame(channel, flags, joined.toByteArray());
        }
    }

    private void writeFrame(int channel, int flags, byte[] payload) throws IOException {
        synchronized (writeLock) {
            byte[] head = {(byte) channel, (byte) flags, (byte) (payload.length >> 8), (byte) payload.length};
            out.write(head);
            out.write(payload);
            out.flush();
        }
    }

    /** One message, encrypted: id and body wrapped as TLS records in one frame. */
    private void send(int channel, int id, byte[] body) throws IOException {
        byte[] plain = new byte[body.length + 2];
        plain[0] = (byte) (id >> 8);
        plain[1] = (byte) id;
        System.arraycopy(body, 0, plain, 2, body.length);
        synchronized (writeLock) {
            ByteBuffer src = ByteBuffer.wrap(plain);
            ByteArrayOutputStream records = new ByteArrayOutputStream();
            ByteBuffer net = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            while (src.hasRemaining()) {
                net.clear();
                engine.wrap(src, net);
                net.flip();
                records.write(net.array(), 0, net.limit());
            }
            byte[] payload = records.toByteArray();
            if (payload.length > 0xFFFF) throw new IOException("message too big: " + payload.length);
            writeFrame(channel, channel == 0 ? 3 | 4 | 8 : 3 | 8, payload);
        }
    }

    private byte[] decrypt(byte[] payload) throws IOException {
        netIn.put(payload);
        netIn.flip();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        ByteBuffer app = ByteBuffer.allocate(1 << 19);
        while (netIn.hasRemaining()) {
            app.clear();
            SSLEngineResult r = engine.unwrap(netIn, app);
            plain.write(app.array(), 0, app.position());
            if (r.getStatus() != SSLEngineResult.Status.OK || r.bytesConsumed() == 0) break;
        }
        netIn.compact();
        return plain.toByteArray();
    }

    private void handshake(Socket s) throws IOException {
        try {
            SSLContext tls = SSLContext.getInstance("TLSv1.2");
            tls.init(keyManagers(), new TrustManager[] {new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String auth) {
                    if (chain != null && chain.length > 0) clientSubject = chain[0].getSubjectX500Principal().getName();
                }
                public void checkServerTrusted(X509Certificate[] chain, String auth) { }
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            engine = tls.createSSLEngine();
            engine.setUseClientMode(false);
            engine.setWantClientAuth(true);
            engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        } catch (Exception e) {
            throw new IOException(e);
        }
        engine.beginHandshake();
        ByteBuffer app = ByteBuffer.allocate(1 << 19);
        ByteBuffer net = ByteBuffer.allocate(1 << 19);
        while (true) {
            HandshakeStatus hs = engine.getHandshakeStatus();
            if (hs == HandshakeStatus.NEED_UNWRAP) {
                netIn.flip();
                SSLEngineResult r = engine.unwrap(netIn, app);
                netIn.compact();
                if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW
                        || (r.bytesConsumed() == 0 && r.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP)) {
                    byte[] p = readFrame(s).payload;
                    if (id(p) != 3) throw new IOException("unexpected message during the handshake: " + id(p));
                    netIn.put(p, 2, p.length - 2);
                }
            } else if (hs == HandshakeStatus.NEED_WRAP) {
                net.clear();
                engine.wrap(ByteBuffer.allocate(0), net);
                net.flip();
                if (net.hasRemaining()) {
                    byte[] p = new byte[net.remaining() + 2];
                    p[1] = 3;
                    net.get(p, 2, p.length - 2);
                    writeFrame(0, 3, p);
                }
            } else if (hs == HandshakeStatus.NEED_TASK) {
                Runnable task;
                while ((task = engine.getDelegatedTask()) != null) task.run();
            } else {
                return;
            }
        }
    }

    private static javax.net.ssl.KeyManager[] keyManagers() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        X500Name name = new X500Name("CN=Android Auto stand-in");
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L), name,
                pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null);
        store.setKeyEntry("aa", pair.getPrivate(), new char[0], new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, new char[0]);
        return kmf.getKeyManagers();
    }

    // ---- protobuf-style fields ----

    private record Field(int num, long value, byte[] bytes) {}

    private static List<Field> fields(byte[] b) {
        List<Field> out = new ArrayList<>();
        int[] at = {0};
        try {
            while (at[0] < b.length) {
                long tag = readVarint(b, at);
                int num = (int) (tag >> 3), wire = (int) (tag & 7);
                if (wire == 0) out.add(new Field(num, readVarint(b, at), null));
                else if (wire == 2) {
                    int len = (int) readVarint(b, at);
                    out.add(new Field(num, 0, java.util.Arrays.copyOfRange(b, at[0], at[0] + len)));
                    at[0] += len;
                } else if (wire == 1) at[0] += 8;
                else if (wire == 5) at[0] += 4;
                else break;
            }
        } catch (RuntimeException e) {
            // not a message: what was read so far
        }
        return out;
    }

    private static long readVarint(byte[] b, int[] at) {
        long v = 0;
        int shift = 0;
        while (true) {
            int x = b[at[0]++] & 0xFF;
            v |= (long) (x & 0x7F) << shift;
            if (x < 0x80) return v;
            shift += 7;
        }
    }

    private static byte[] varint(int field, long value) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        writeVarint(o, (long) field << 3);
        writeVarint(o, value);
        return o.toByteArray();
    }

    private static byte[] string(int field, String text) {
        byte[] t = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        writeVarint(o, (long) field << 3 | 2);
        writeVarint(o, t.length);
        o.write(t, 0, t.length);
        return o.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream o, long v) {
        while (true) {
            if ((v & ~0x7FL) == 0) { o.write((int) v); return; }
            o.write((int) ((v & 0x7F) | 0x80));
            v >>>= 7;
        }
    }

    private static int id(byte[] p) {
        if (p.length < 2) throw new IllegalStateException("short message");
        return (p[0] & 0xFF) << 8 | (p[1] & 0xFF);
    }
}
