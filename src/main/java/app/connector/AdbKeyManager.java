/*
 * Gives the ADB client library a lasting RSA identity. The constructor creates a key and a
 * self-signed certificate on first use and reloads them from app storage after that, and the three
 * overrides hand them to the library. The static volatile fields are process-wide state that the
 * other connector tasks read and write from different threads; startTime and log feed the
 * timestamped session log.
 */
package app.connector;

import android.content.Context;
import android.os.Build;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import kotlin.io.FilesKt;

public final class AdbKeyManager extends AbsAdbConnectionManager {
    /**
     * These flags are shared across threads, and volatile makes each write visible to other
     * threads without locking.
     */
    public static volatile AdbKeyManager instance;
    public static volatile boolean connected;
    public static volatile String lastError = "";
    public static volatile boolean pairing;
    public static volatile boolean ready;
    public static volatile boolean started;
    /**
     * Base time for the elapsed-seconds prefix on session log lines; it is subtracted from
     * SystemClock.elapsedRealtime().
     */
    public static volatile long startTime;
    public static volatile String pairingCode = "";
    /**
     * The one shared holder; the connect and shell tasks get their manager from it through
     * getManager(context).
     */
    public static final ConnectorDialogs holder = new ConnectorDialogs();
    /**
     * A StringBuffer, so appends from discovery callbacks and shell threads are synchronized; each
     * line ends with a newline.
     */
    public static final StringBuffer log = new StringBuffer();
    public final PrivateKey privateKey;
    public final Certificate certificate;

    public AdbKeyManager(Context ctx) throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException, OperatorCreationException {
        File dir = new File(ctx.getFilesDir(), "conector");
        dir.mkdirs();
        setApi(Build.VERSION.SDK_INT);
        File kf = new File(dir, "llave.pk8");
        File cf = new File(dir, "certificado.der");
        // Both files must exist for reuse. If either is missing, a new pair is generated and both
        // files are overwritten, so the identity changes.
        if (!kf.exists() || !cf.exists()) {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            X500Name name = new X500Name("CN=DashRide");
            long now = System.currentTimeMillis();
            // Issuer and subject are the same name, so the certificate is self-signed, and the
            // serial is the current time in milliseconds. Validity starts one day back (86,400,000
            // ms) and runs 20×365 days ahead (630,720,000,000 ms). That second figure is computed
            // in long because it exceeds the int range.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(now), new Date(now - (24L * 60 * 60 * 1000)),
                    new Date(now + (20L * 365 * 24 * 60 * 60 * 1000)), name, pair.getPublic());
            // The certificate is signed with SHA256withRSA using the pair's own private key.
            X509CertificateHolder cert = builder.build(
                    new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
            this.privateKey = pair.getPrivate();
            this.certificate = new JcaX509CertificateConverter().getCertificate(cert);
            // The key is stored in its PKCS#8 encoding and the certificate as DER, which are the
            // formats the else branch decodes on later runs.
            FilesKt.writeBytes(kf, this.privateKey.getEncoded());
            FilesKt.writeBytes(cf, this.certificate.getEncoded());
        } else {
            // Unreadable or corrupt files make the constructor throw instead of regenerating.
            PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(FilesKt.readBytes(kf));
            this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(ks);
            this.certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(FilesKt.readBytes(cf)));
        }
    }

    /**
     * The library calls these overrides to get the loaded key, the certificate and a fixed device
     * name.
     */
    @Override
    public final PrivateKey getPrivateKey() {
        return privateKey;
    }

    @Override
    public final Certificate getCertificate() {
        return certificate;
    }

    @Override
    public final String getDeviceName() {
        return "DashRide";
    }

}
