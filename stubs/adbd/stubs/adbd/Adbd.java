// Stand-in for the phone's own adbd (wireless debugging), used by tests on this machine only: the
// "pair with code" service and the TLS connection port on 127.0.0.1, and a shell that answers the
// commands the app sends. Announcing the two ports over mDNS is the host's part (the tests answer
// NsdManager through Robolectric's ShadowNsdManager).
package stubs.adbd;

import io.github.muntashirakon.adb.PairingAuth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.tls.AlertDescription;
import org.bouncycastle.tls.Certificate;
import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsServer;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsFatalAlert;
import org.bouncycastle.tls.TlsServerProtocol;
import org.bouncycastle.tls.TlsUtils;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/**
 * Plain stand-in of adbd. Pairing: TLS 1.3, SPAKE2 on the code (the device's side), the client's
 * public key arrives encrypted and is kept; a wrong code makes it undecryptable and the connection
 * is dropped. Connection: CNXN, STLS, TLS 1.3 that only admits a paired key, CNXN back, then
 * "shell:" streams answered from {@link #answer}.
 */
public final class Adbd {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43,
            WRTE = 0x45545257, STLS = 0x534c5453;

    private final String code;
    private final PrivateKey key;
    private final X509Certificate certificate;
    /**
     * Paired keys live only in memory for this instance, so a new Adbd admits no earlier pairing;
     * adbd on a device keeps paired keys across restarts.
     */
    private final Set<BigInteger> pairedKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, String> globalSettings = new ConcurrentHashMap<>();
    /** Every shell command received, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** "package permission" for each pm grant. */
    public final List<String> granted = new CopyOnWriteArrayList<>();
    /** Pairing attempts refused because of a wrong code. */
    public volatile int refusedCodes;
    /** Called with each shell command, so a test can apply it to the host (e.g. a permission grant). */
    public volatile Consumer<String> onCommand = command -> { };
    private ServerSocket pairing;
    private ServerSocket connection;

    public Adbd(String code) throws Exception {
        this.code = code;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=adbd");
        long now = System.currentTimeMillis();
        certificate = new JcaX509CertificateConverter().setProvider(BC).getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.valueOf(now), new Date(now - 86_400_000L), new Date(now + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(pair.getPrivate())));
        key = pair.getPrivate();
        globalSettings.put("adb_wifi_enabled", "1");
    }

    public Adbd start() throws IOException {
        pairing = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        connection = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        acceptLoop(pairing, this::pair);
        acceptLoop(connection, this::serve);
        return this;
    }

    public int pairingPort() {
        return pairing.getLocalPort();
    }

    public int connectPort() {
        return connection.getLocalPort();
    }

    public boolean isPaired() {
        return !pairedKeys.isEmpty();
    }

    public void stop() throws IOException {
        pairing.close();
        connection.close();
    }

    private interface Session {
        void run(Socket socket) throws Exception;
    }

    private static void acceptLoop(ServerSocket server, Session session) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try (socket) {
                            session.run(socket);
                        } catch (Exception e) {
                            // The peer went away or was refused; the socket closes.
                        }
                    }, "adbd-session");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "adbd-accept");
        thread.setDaemon(true);
        thread.start();
    }

    private void pair(Socket socket) throws Exception {
        Tls tls = new Tls(false);
        TlsServerProtocol protocol = new TlsServerProtocol(socket.getInputStream(), socket.getOutputStream());
        protocol.accept(tls);
        byte[] exported = tls.exported;
        byte[] codeBytes = code.getBytes(StandardCharsets.UTF_8);
        PairingAuth auth = new PairingAuth(false, ByteBuffer.allocate(codeBytes.length + 64).put(codeBytes).put(exported).array());
        OutputStream out = protocol.getOutputStream();
        DataInputStream in = new DataInputStream(protocol.getInputStream());
        writePacket(out, 0, auth.message());
        auth.processPeerMessage(readPacket(in, 0));
        byte[] peerInfo;
        try {
            peerInfo = auth.decrypt(readPacket(in, 1));
        } catch (java.security.GeneralSecurityException wrongCode) {
            refusedCodes++;
            protocol.close();
            return;
        }
        int end = 1;
        while (end < peerInfo.length && peerInfo[end] != 0) end++;
        RSAPublicKeySpec spec = PairingAuth.parseAdbPublicKey(new String(peerInfo, 1, end - 1, StandardCharsets.UTF_8));
        if (peerInfo[0] != 0 || spec == null) {
            protocol.close();
            return;
        }
        pairedKeys.add(spec.getModulus());
        byte[] mine = new byte[8192];
        mine[0] = 1;
        // The device GUID in the pairing reply is a fixed string here rather than the device's own
        // identifier.
        byte[] guid = "adb-standin-0001".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(guid, 0, mine, 1, guid.length);
        writePacket(out, 1, auth.encrypt(mine));
        protocol.close();
    }

    private static void writePacket(OutputStream out, int type, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(6 + payload.length).put((byte) 1).put((byte) type).putInt(payload.length).put(payload).array());
        out.flush();
    }

    private static byte[] readPacket(DataInputStream in, int type) throws IOException {
        int version = in.readUnsignedByte(), got = in.readUnsignedByte(), size = in.readInt();
        if (version != 1 || got != type || size <= 0 || size > 16384) throw new IOException("bad pairing packet");
        byte[] payload = new byte[size];
        in.readFully(payload);
        return payload;
    }

    private void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        int[] header = new int[6];
        read(in, header);
        if (header[0] != CNXN) return;
        send(out, STLS, 0x01000000, 0, new byte[0]);
        read(in, header);
        if (header[0] != STLS) return;
        TlsServerProtocol protocol = new TlsServerProtocol(in, out);
        protocol.accept(new Tls(true));
        in = protocol.getInputStream();
        out = protocol.getOutputStream();
        send(out, CNXN, 0x01000001, 1024 * 1024,
                "device::ro.product.name=standin;ro.product.model=Stand-in;ro.product.device=standin;\0".getBytes(StandardCharsets.UTF_8));
        int nextId = 1;
        while (true) {
            byte[] data = read(in, header);
            // Messages other than OPEN are dropped here, including WRTE from the client, so
            // nothing reaches a command's standard input as it would on a device.
            if (header[0] != OPEN) continue;
            String destination = new String(data, StandardCharsets.UTF_8).replace("\0", "");
            int local = nextId++, remote = header[1];
            // Only the plain shell: service is served. Other adbd services, including the
            // shell,v2: form, are closed at once here, where adbd on a device would open them.
            if (!destination.startsWith("shell:")) {
                send(out, CLSE, 0, remote, new byte[0]);
                continue;
            }
            String command = destination.substring("shell:".length());
            commands.add(command);
            onCommand.accept(command);
            send(out, OKAY, local, remote, new byte[0]);
            String output = answer(command);
            if (!output.isEmpty()) {
                send(out, WRTE, local, remote, output.getBytes(StandardCharsets.UTF_8));
                do read(in, header); while (header[0] != OKAY && header[0] != CLSE);
            }
            send(out, CLSE, local, remote, new byte[0]);
        }
    }

    /** What the device's shell prints for a command the app sends. */
    private String answer(String command) {
        // Only four command forms are recognised here: pm grant, settings put global, settings get
        // global and echo. A device shell runs any command, but every other command here only gets
        // a not-found line. pm grant is recorded without checking that the package or permission
        // exists, whereas pm on a device fails for an unknown package.
        String[] words = command.trim().split("\\s+");
        if (words.length == 4 && words[0].equals("pm") && words[1].equals("grant")) {
            granted.add(words[2] + " " + words[3]);
            return "";
        }
        if (words.length == 5 && words[0].equals("settings") && words[1].equals("put") && words[2].equals("global")) {
            globalSettings.put(words[3], words[4]);
            return "";
        }
        if (words.length == 4 && words[0].equals("settings") && words[1].equals("get") && words[2].equals("global")) {
            return globalSettings.getOrDefault(words[3], "null") + "\n";
        }
        // Unlike a real shell, echo here returns the raw rest of the line, so quotes stay and runs
        // of spaces between words are not collapsed.
        if (words[0].equals("echo")) return command.trim().substring(4).trim() + "\n";
        return "/system/bin/sh: " + words[0] + ": inaccessible or not found\n";
    }

    private static void send(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xFF;
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data).array());
        out.flush();
    }

    private static byte[] read(InputStream in, int[] header) throws IOException {
        DataInputStream input = new DataInputStream(in);
        byte[] raw = new byte[24];
        input.readFully(raw);
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 6; i++) header[i] = buffer.getInt();
        byte[] data = new byte[header[3]];
        input.readFully(data);
        return data;
    }

    /** The device's side of TLS 1.3; for the connection it admits only keys paired before. */
    private final class Tls extends DefaultTlsServer {
        private final boolean pairedOnly;

        Tls(boolean pairedOnly) {
            super(new JcaTlsCryptoProvider().setProvider(BC).create(new SecureRandom()));
            this.pairedOnly = pairedOnly;
        }

        private byte[] exported;

        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            exported = context.exportKeyingMaterial("adb-label\0", null, 64);
        }

        @Override
        public ProtocolVersion[] getProtocolVersions() {
            return ProtocolVersion.TLSv13.only();
        }

        @Override
        public TlsCredentials getCredentials() throws IOException {
            try {
                Certificate chain = new Certificate(TlsUtils.EMPTY_BYTES,
                        new CertificateEntry[]{new CertificateEntry(getCrypto().createCertificate(certificate.getEncoded()), null)});
                return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context), (JcaTlsCrypto) getCrypto(),
                        key, chain, SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IOException(e);
            }
        }

        @Override
        public CertificateRequest getCertificateRequest() throws IOException {
            return new CertificateRequest(TlsUtils.EMPTY_BYTES, TlsUtils.getDefaultSupportedSignatureAlgorithms(context), null, null);
        }

        @Override
        public void notifyClientCertificate(Certificate clientCertificate) throws IOException {
            if (!pairedOnly) return;
            if (clientCertificate == null || clientCertificate.isEmpty()) throw new TlsFatalAlert(AlertDescription.certificate_required);
            try {
                X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(clientCertificate.getCertificateAt(0).getEncoded()));
                if (!pairedKeys.contains(((RSAPublicKey) x509.getPublicKey()).getModulus())) {
                    throw new TlsFatalAlert(AlertDescription.certificate_unknown);
                }
            } catch (java.security.GeneralSecurityException e) {
                throw new TlsFatalAlert(AlertDescription.bad_certificate, e);
            }
        }
    }
}
