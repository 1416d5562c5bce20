// Part of the replacement of libadb-android (stubs/libadb), which no registry serves. Not a class
// the app calls: the pairing cryptography behind AbsAdbConnectionManager.pair, kept public so the
// adbd stand-in of the tests (stubs/adbd) can take the device's side of the same exchange.
package io.github.muntashirakon.adb;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * One side of ADB's pairing authentication. Both sides run SPAKE2 over edwards25519 (the client is
 * "alice", the device "bob") with the password = the 6-digit code followed by 64 bytes exported from
 * the TLS session; the 64-byte SPAKE2 key gives, through HKDF-SHA256, an AES-128-GCM key with which
 * the two sides exchange their peer information. A wrong code gives different keys, so the peer's
 * message fails to decrypt.
 */
public final class PairingAuth {
    static final Provider BC = new BouncyCastleProvider();

    private static final byte[] CLIENT_NAME = "adb pair client\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SERVER_NAME = "adb pair server\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] HKDF_INFO = "adb pairing_auth aes-128-gcm key".getBytes(StandardCharsets.US_ASCII);

    // edwards25519: -x^2 + y^2 = 1 + d x^2 y^2 over GF(2^255 - 19), subgroup order L.
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    private static final BigInteger D2 = D.shiftLeft(1).mod(P);
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    private static final BigInteger SQRT_M1 = BigInteger.TWO.modPow(P.subtract(BigInteger.ONE).shiftRight(2), P);
    private static final Point ZERO = new Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO);
    private static final Point BASE = basePoint();
    // The two public points of SPAKE2: the first SHA-256 chain value of their seed that decodes.
    private static final Point M = seedPoint("edwards25519 point generation seed (M)");
    private static final Point N = seedPoint("edwards25519 point generation seed (N)");

    private final boolean client;
    private final BigInteger privateKey;
    private final BigInteger passwordScalar;
    private final byte[] passwordHash;
    private final byte[] myMessage;
    private SecretKeySpec key;
    private long encryptSequence;
    private long decryptSequence;

    public PairingAuth(boolean client, byte[] password) throws GeneralSecurityException {
        this.client = client;
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        // Multiplying by the cofactor 8 clears any small-order part of the peer's point later.
        privateKey = littleEndian(random).mod(L).shiftLeft(3);
        passwordHash = MessageDigest.getInstance("SHA-512", BC).digest(password);
        BigInteger w = littleEndian(passwordHash).mod(L);
        // Adding multiples of L makes the password scalar a multiple of 8 without changing w*G.
        for (int bit = 0; bit < 3; bit++) {
            if (w.testBit(bit)) w = w.add(L.shiftLeft(bit));
        }
        passwordScalar = w;
        myMessage = encode(add(mul(privateKey, BASE), mul(passwordScalar, client ? M : N)));
    }

    /** The 32-byte SPAKE2 message to send to the peer. */
    public byte[] message() {
        return myMessage.clone();
    }

    /** Takes the peer's SPAKE2 message and derives the shared AES key. */
    public void processPeerMessage(byte[] theirMessage) throws GeneralSecurityException {
        Point theirs = decode(theirMessage);
        if (theirMessage.length != 32 || theirs == null) throw new GeneralSecurityException("SPAKE2: bad peer message");
        Point unmasked = add(theirs, negate(mul(passwordScalar, client ? N : M)));
        byte[] shared = encode(mul(privateKey, unmasked));
        MessageDigest sha = MessageDigest.getInstance("SHA-512", BC);
        prefixed(sha, CLIENT_NAME);
        prefixed(sha, SERVER_NAME);
        prefixed(sha, client ? myMessage : theirMessage);
        prefixed(sha, client ? theirMessage : myMessage);
        prefixed(sha, shared);
        prefixed(sha, passwordHash);
        byte[] keyMaterial = sha.digest();
        // HKDF-SHA256 with an empty salt, 16 bytes of output.
        Mac mac = Mac.getInstance("HmacSHA256", BC);
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] prk = mac.doFinal(keyMaterial);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(HKDF_INFO);
        mac.update((byte) 1);
        key = new SecretKeySpec(Arrays.copyOf(mac.doFinal(), 16), "AES");
    }

    public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        return crypt(Cipher.ENCRYPT_MODE, encryptSequence++, plain);
    }

    /** Throws AEADBadTagException when the peer used another code. */
    public byte[] decrypt(byte[] sealed) throws GeneralSecurityException {
        return crypt(Cipher.DECRYPT_MODE, decryptSequence++, sealed);
    }

    private byte[] crypt(int mode, long sequence, byte[] data) throws GeneralSecurityException {
        if (key == null) throw new GeneralSecurityException("no key yet");
        byte[] nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(sequence).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", BC);
        cipher.init(mode, key, new GCMParameterSpec(128, nonce));
        return cipher.doFinal(data);
    }

    /** ADB's text form of an RSA-2048 public key: base64 of Android's pubkey struct, a space, a name. */
    public static String adbPublicKey(RSAPublicKey key, String name) {
        BigInteger n = key.getModulus();
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        ByteBuffer out = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(64);
        out.putInt(n.modInverse(word).negate().mod(word).intValue());
        out.put(littleEndian(n, 256));
        out.put(littleEndian(BigInteger.ONE.shiftLeft(4096).mod(n), 256));
        out.putInt(key.getPublicExponent().intValue());
        return Base64.getEncoder().encodeToString(out.array()) + " " + name;
    }

    /** Modulus and exponent of a key in ADB's text form, or null if it is not one. */
    public static RSAPublicKeySpec parseAdbPublicKey(String text) {
        try {
            byte[] struct = Base64.getDecoder().decode(text.trim().split(" ", 2)[0]);
            ByteBuffer in = ByteBuffer.wrap(struct).order(ByteOrder.LITTLE_ENDIAN);
            if (struct.length != 524 || in.getInt() != 64) return null;
            in.getInt();
            byte[] modulus = new byte[256];
            in.get(modulus);
            in.position(4 + 4 + 256 + 256);
            return new RSAPublicKeySpec(littleEndian(modulus), BigInteger.valueOf(in.getInt() & 0xFFFFFFFFL));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void prefixed(MessageDigest sha, byte[] data) {
        sha.update(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(data.length).array());
        sha.update(data);
    }

    // Points in extended coordinates (X:Y:Z:T), x = X/Z, y = Y/Z, x*y = T/Z.
    private record Point(BigInteger x, BigInteger y, BigInteger z, BigInteger t) {}

    private static Point add(Point a, Point b) {
        BigInteger pa = a.y.subtract(a.x).multiply(b.y.subtract(b.x)).mod(P);
        BigInteger pb = a.y.add(a.x).multiply(b.y.add(b.x)).mod(P);
        BigInteger pc = a.t.multiply(D2).multiply(b.t).mod(P);
        BigInteger pd = a.z.multiply(b.z).shiftLeft(1).mod(P);
        BigInteger e = pb.subtract(pa), f = pd.subtract(pc), g = pd.add(pc), h = pb.add(pa);
        return new Point(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P));
    }

    private static Point negate(Point a) {
        return new Point(a.x.negate().mod(P), a.y, a.z, a.t.negate().mod(P));
    }

    private static Point mul(BigInteger k, Point p) {
        Point r = ZERO;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) r = add(r, p);
        }
        return r;
    }

    private static byte[] encode(Point p) {
        BigInteger zi = p.z.modInverse(P);
        BigInteger x = p.x.multiply(zi).mod(P);
        byte[] out = littleEndian(p.y.multiply(zi).mod(P), 32);
        if (x.testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    private static Point decode(byte[] s) {
        if (s.length != 32) return null;
        boolean sign = (s[31] & 0x80) != 0;
        byte[] ys = s.clone();
        ys[31] &= 0x7F;
        BigInteger y = littleEndian(ys);
        if (y.compareTo(P) >= 0) return null;
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(P);
        BigInteger v = D.multiply(y2).add(BigInteger.ONE).mod(P);
        BigInteger x = u.multiply(v.modInverse(P)).mod(P).modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        BigInteger vx2 = v.multiply(x).multiply(x).mod(P);
        if (!vx2.equals(u)) {
            if (!vx2.equals(u.negate().mod(P))) return null;
            x = x.multiply(SQRT_M1).mod(P);
        }
        if (x.signum() == 0 && sign) return null;
        if (x.testBit(0) != sign) x = P.subtract(x);
        return new Point(x, y, BigInteger.ONE, x.multiply(y).mod(P));
    }

    private static Point basePoint() {
        BigInteger y = BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P);
        return decode(littleEndian(y, 32));
    }

    private static Point seedPoint(String seed) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256", BC);
            byte[] v = sha.digest(seed.getBytes(StandardCharsets.US_ASCII));
            Point p;
            while ((p = decode(v)) == null) v = sha.digest(v);
            return p;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BigInteger littleEndian(byte[] bytes) {
        byte[] be = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) be[i] = bytes[bytes.length - 1 - i];
        return new BigInteger(1, be);
    }

    private static byte[] littleEndian(BigInteger value, int length) {
        byte[] be = value.toByteArray();
        byte[] out = new byte[length];
        for (int i = 0; i < length && i < be.length; i++) out[i] = be[be.length - 1 - i];
        return out;
    }
}
