// Part of the replacement of libadb-android (stubs/libadb), which no registry serves: the TLS 1.3
// client of pairing and of the STLS connection, on BouncyCastle's TLS (pure Java).
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import org.bouncycastle.tls.CertificateEntry;
import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ProtocolVersion;
import org.bouncycastle.tls.SignatureAndHashAlgorithm;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.TlsCryptoParameters;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaDefaultTlsCredentialedSigner;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCrypto;
import org.bouncycastle.tls.crypto.impl.jcajce.JcaTlsCryptoProvider;

/** A TLS 1.3 client session over given streams, authenticated with the app's key and certificate. */
final class AdbTls {
    final TlsClientProtocol protocol;
    private final Client client;

    private AdbTls(TlsClientProtocol protocol, Client client) {
        this.protocol = protocol;
        this.client = client;
    }

    static AdbTls connect(InputStream in, OutputStream out, PrivateKey key, Certificate certificate) throws IOException {
        JcaTlsCrypto crypto = new JcaTlsCryptoProvider().setProvider(PairingAuth.BC).create(new SecureRandom());
        TlsClientProtocol protocol = new TlsClientProtocol(in, out);
        Client client = new Client(crypto, key, certificate);
        protocol.connect(client);
        return new AdbTls(protocol, client);
    }

    InputStream in() {
        return protocol.getInputStream();
    }

    OutputStream out() {
        return protocol.getOutputStream();
    }

    /** The 64 bytes ADB's pairing exports from the session (label "adb-label\0", no context). */
    byte[] exportedKeyingMaterial() {
        return client.exported.clone();
    }

    private static final class Client extends DefaultTlsClient {
        private final PrivateKey key;
        private final Certificate certificate;

        Client(JcaTlsCrypto crypto, PrivateKey key, Certificate certificate) {
            super(crypto);
            this.key = key;
            this.certificate = certificate;
        }

        private byte[] exported;

        @Override
        public void notifyHandshakeComplete() throws IOException {
            super.notifyHandshakeComplete();
            // BouncyCastle lets the exporter run only here.
            exported = context.exportKeyingMaterial("adb-label\0", null, 64);
        }

        @Override
        public ProtocolVersion[] getProtocolVersions() {
            return ProtocolVersion.TLSv13.only();
        }

        @Override
        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                @Override
                public void notifyServerCertificate(TlsServerCertificate serverCertificate) {
                    // adbd presents a self-signed certificate of its own; like adb, the client
                    // takes it as it comes.
                }

                @Override
                public TlsCredentials getClientCredentials(CertificateRequest request) throws IOException {
                    try {
                        CertificateEntry entry = new CertificateEntry(getCrypto().createCertificate(certificate.getEncoded()), null);
                        org.bouncycastle.tls.Certificate chain = new org.bouncycastle.tls.Certificate(
                                request.getCertificateRequestContext(), new CertificateEntry[]{entry});
                        return new JcaDefaultTlsCredentialedSigner(new TlsCryptoParameters(context),
                                (JcaTlsCrypto) getCrypto(), key, chain, SignatureAndHashAlgorithm.rsa_pss_rsae_sha256);
                    } catch (CertificateEncodingException e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    }
}
