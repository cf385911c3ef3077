/*
 * The classic Conclave envelope: X25519 recipient wraps of a 32-byte secret and the "PDA1"
 * streamed AES-256-GCM cipher of the content, plus the encodings every envelope user shares
 * (base64url without padding, kid, fingerprint). Hybrid (HPKE) entries are built and opened by
 * HybridSuite; this class only carries them as Recipient values.
 *
 * Choices this class makes where the callers do not fix them:
 *  - wrap: ephemeral X25519 key e, shared = X25519(e, reader); KEK = HKDF-SHA256(ikm = shared,
 *    salt = epk || reader public, info = "conclave audio wrap v<wrap>|<kid>|<ref>"); the secret is
 *    sealed with AES-256-GCM under a random 12-byte nonce, AAD = the UTF-8 ref. The wrap format
 *    number (setWriteWrap, 1 or 2) is bound through the info string; entries of any other number
 *    do not open.
 *  - stream: MAGIC "PDA1", then the plaintext in 64 KiB chunks, each sealed with AES-256-GCM
 *    (16-byte tag, no AAD). Chunk nonces are derived, not stored (the data key is single-use):
 *    bytes 0..10 = chunk index, big-endian; byte 11 = 1 for the last chunk, else 0, so a cut or
 *    extended stream does not authenticate. Empty input gives one empty last chunk.
 *  - fingerprint: SHA-256 of the public key, upper-case hex in groups of four separated by spaces.
 */
package systems.belvivio.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class AudioEnvelope {
    /** The four bytes that open every sealed stream. */
    public static final byte[] MAGIC = "PDA1".getBytes(StandardCharsets.US_ASCII);

    private static final int CHUNK = 64 * 1024;
    private static final int TAG = 16;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static volatile int writeWrap = 1;

    private AudioEnvelope() {
    }

    /** The wrap format written into new X25519 entries (from the key roster's "wrap"). */
    public static void setWriteWrap(int n) {
        writeWrap = n;
    }

    public static byte[] newDataKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    /** A fresh X25519 private scalar (32 bytes). */
    public static byte[] newPrivateKey() {
        byte[] priv = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(RANDOM, priv);
        return priv;
    }

    /** The X25519 public key of a 32-byte private key. */
    public static byte[] publicOf(byte[] priv) {
        if (priv == null || priv.length != X25519.SCALAR_SIZE) {
            throw new IllegalArgumentException("an X25519 private key is 32 bytes");
        }
        byte[] pub = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(priv, 0, pub, 0);
        return pub;
    }

    /** "x25519:" plus the first eight bytes of the key's SHA-256 in hex. */
    public static String kid(byte[] pub) throws GeneralSecurityException {
        if (pub == null || pub.length != X25519.POINT_SIZE) {
            throw new GeneralSecurityException("an X25519 public key is 32 bytes");
        }
        return "x25519:" + hex(MessageDigest.getInstance("SHA-256").digest(pub), 8);
    }

    /** A fingerprint to compare by eye: SHA-256 of the key in groups of four hex digits. */
    public static String fingerprint(byte[] pub) throws GeneralSecurityException {
        String h = hex(MessageDigest.getInstance("SHA-256").digest(pub), 32).toUpperCase();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < h.length(); i += 4) {
            if (i > 0) out.append(' ');
            out.append(h, i, i + 4);
        }
        return out.toString();
    }

    public static String b64u(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Decodes base64url (padding tolerated); IllegalArgumentException on bad input. */
    public static byte[] unb64u(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    /** Wraps a 32-byte secret for one X25519 reader, bound to ref. */
    public static Recipient wrap(byte[] secret, byte[] pub, String ref, String name)
            throws GeneralSecurityException {
        return wrap(secret, pub, ref, name, null, null);
    }

    /** As wrap, with a given ephemeral private key and nonce when both are given. */
    public static Recipient wrap(byte[] secret, byte[] pub, String ref, String name,
                                 byte[] ephemeral, byte[] nonce) throws GeneralSecurityException {
        String kid = kid(pub);
        boolean given = ephemeral != null && nonce != null;
        byte[] eph = given ? ephemeral.clone() : newPrivateKey();
        byte[] iv = given ? nonce.clone() : new byte[12];
        if (!given) RANDOM.nextBytes(iv);
        int version = writeWrap;
        byte[] epk = publicOf(eph);
        byte[] kek = kek(eph, pub, epk, pub, version, kid, ref);
        Arrays.fill(eph, (byte) 0);
        try {
            byte[] sealed = gcm(Cipher.ENCRYPT_MODE, kek, iv, ref.getBytes(StandardCharsets.UTF_8), secret);
            return new Recipient(name, kid, b64u(epk), b64u(iv), b64u(sealed), version);
        } finally {
            Arrays.fill(kek, (byte) 0);
        }
    }

    /** Opens the entry wrapped for privateKey; the message says "not wrapped for" when none is. */
    public static byte[] unwrap(List<Recipient> recipients, String ref, byte[] privateKey)
            throws GeneralSecurityException {
        byte[] mine = publicOf(privateKey);
        String kid = kid(mine);
        GeneralSecurityException last = null;
        for (Recipient r : recipients) {
            if (r.raw != null || r.isHybrid() || !kid.equals(r.kid)) continue;
            try {
                byte[] epk = unb64u(r.epk);
                byte[] kek = kek(privateKey, epk, epk, mine, r.wrap, kid, ref);
                try {
                    return gcm(Cipher.DECRYPT_MODE, kek, unb64u(r.nonce),
                            ref.getBytes(StandardCharsets.UTF_8), unb64u(r.wrapped));
                } finally {
                    Arrays.fill(kek, (byte) 0);
                }
            } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
                last = new GeneralSecurityException("the wrapped key does not authenticate", e);
            }
        }
        if (last != null) throw last;
        throw new GeneralSecurityException("not wrapped for " + kid);
    }

    /** Seals in into out as a PDA1 stream; returns the number of plaintext bytes. */
    public static long encrypt(byte[] key, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        out.write(MAGIC);
        byte[] chunk = new byte[CHUNK];
        int n = readFully(in, chunk, CHUNK);
        long total = 0;
        long index = 0;
        while (true) {
            int peek = n == CHUNK ? in.read() : -1;
            boolean last = peek < 0;
            out.write(gcm(Cipher.ENCRYPT_MODE, key, nonce(index++, last), null, Arrays.copyOf(chunk, n)));
            total += n;
            if (last) break;
            chunk[0] = (byte) peek;
            n = 1 + readFully(in, chunk, 1, CHUNK - 1);
        }
        Arrays.fill(chunk, (byte) 0);
        out.flush();
        return total;
    }

    /** Opens a PDA1 stream; every chunk must authenticate, the last one as last. */
    public static void decrypt(byte[] key, InputStream in, OutputStream out)
            throws IOException, GeneralSecurityException {
        byte[] magic = new byte[MAGIC.length];
        if (readFully(in, magic, magic.length) != magic.length || !Arrays.equals(magic, MAGIC)) {
            throw new GeneralSecurityException("not a PDA1 stream");
        }
        byte[] chunk = new byte[CHUNK + TAG];
        int n = readFully(in, chunk, chunk.length);
        long index = 0;
        while (true) {
            int peek = n == chunk.length ? in.read() : -1;
            boolean last = peek < 0;
            if (n < TAG) throw new GeneralSecurityException("truncated PDA1 stream");
            out.write(gcm(Cipher.DECRYPT_MODE, key, nonce(index++, last), null, Arrays.copyOf(chunk, n)));
            if (last) break;
            chunk[0] = (byte) peek;
            n = 1 + readFully(in, chunk, 1, chunk.length - 1);
        }
        out.flush();
    }

    private static byte[] nonce(long index, boolean last) {
        byte[] iv = new byte[12];
        for (int i = 0; i < 8; i++) iv[10 - i] = (byte) (index >>> (8 * i));
        iv[11] = (byte) (last ? 1 : 0);
        return iv;
    }

    private static byte[] kek(byte[] priv, byte[] otherPublic, byte[] epk, byte[] readerPublic, int version,
                              String kid, String ref) throws GeneralSecurityException {
        if (version != 1 && version != 2) throw new GeneralSecurityException("unknown wrap " + version);
        byte[] shared = new byte[X25519.POINT_SIZE];
        if (otherPublic.length != X25519.POINT_SIZE
                || !X25519.calculateAgreement(priv, 0, otherPublic, 0, shared, 0)) {
            throw new GeneralSecurityException("X25519 agreement refused");
        }
        byte[] salt = new byte[64];
        System.arraycopy(epk, 0, salt, 0, 32);
        System.arraycopy(readerPublic, 0, salt, 32, 32);
        String info = "conclave audio wrap v" + version + "|" + kid + "|" + ref;
        try {
            return hkdf(salt, shared, info.getBytes(StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(shared, (byte) 0);
        }
    }

    /** HKDF-SHA256 (RFC 5869), one 32-byte block. */
    private static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] aad, byte[] data)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, iv));
        if (aad != null) c.updateAAD(aad);
        return c.doFinal(data);
    }

    private static int readFully(InputStream in, byte[] buf, int len) throws IOException {
        return readFully(in, buf, 0, len);
    }

    private static int readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        int done = 0;
        while (done < len) {
            int r = in.read(buf, off + done, len - done);
            if (r < 0) break;
            done += r;
        }
        return done;
    }

    private static String hex(byte[] bytes, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(String.format("%02x", bytes[i] & 0xFF));
        return out.toString();
    }

    /** One reader entry of an envelope: classic X25519, hybrid (HPKE) or an unknown suite kept raw. */
    public static final class Recipient {
        public final String name;
        public final String kid;
        public final String epk;
        public final String nonce;
        public final String wrapped;
        public final int wrap;
        public final String enc;
        public final String kem;
        public final String pair;
        public final String raw;

        public Recipient(String name, String kid, String epk, String nonce, String wrapped, int wrap) {
            this(name, kid, epk, nonce, wrapped, wrap, null, "x25519", null, null);
        }

        private Recipient(String name, String kid, String epk, String nonce, String wrapped, int wrap,
                          String enc, String kem, String pair, String raw) {
            this.name = name;
            this.kid = kid;
            this.epk = epk;
            this.nonce = nonce;
            this.wrapped = wrapped;
            this.wrap = wrap;
            this.enc = enc;
            this.kem = kem;
            this.pair = pair;
            this.raw = raw;
        }

        public static Recipient hybrid(String name, String kid, String enc, String wrapped,
                                       String pair, String kem) {
            return new Recipient(name, kid, null, null, wrapped, 1, enc, kem, pair, null);
        }

        public static Recipient unknown(String name, String kid, String kem, String raw) {
            return new Recipient(name, kid, null, null, null, 1, null, kem, null, raw);
        }

        public boolean isHybrid() {
            return raw == null && enc != null;
        }

        /** The X25519 kid of the reader: the pair of a hybrid entry, the kid of a classic one. */
        public String readerKid() {
            if (raw != null) return null;
            return isHybrid() ? pair : kid;
        }
    }
}
