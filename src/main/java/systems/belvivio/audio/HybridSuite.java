/*
 * Wraps a 32-byte data key so that only the holder of one hybrid public key can recover it, and
 * recovers it again, using a BouncyCastle HPKE instance built fresh for each call from the suite's
 * codepoints. A seed is expanded by pair into its keypair, publicOf serializes the public half,
 * and kid hashes that public key into the id stored in each recipient entry. wrap and unwrap both
 * rebuild the same info bytes from the domain label, the kid and the AAD, so both sides must pass
 * an identical AAD string. unwrapAny derives the caller's own kid first and only opens entries
 * that carry it.
 */
package systems.belvivio.audio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.hpke.HPKE;

/**
 * One hybrid KEM suite, expressed entirely in terms of its BouncyCastle
 * HPKE codepoints. The suite is a lookup table; every method is
 * suite-agnostic. X-Wing is the default; ML-KEM-1024 + P-384 with
 * HKDF-SHA384 is the other suite. One class carries both, so the wrap logic
 * stays written once.
 *
 *   - wrap a data key so only holders of a recipient's hybrid public key can
 *     recover it: HPKE Base mode over the suite KEM, KDF and AEAD.
 *   - the wrap AAD is folded into the HPKE info string, together with the
 *     recipient's key id.
 *   - private keys are 32-byte seeds; a seed expands to a deterministic
 *     keypair, so HPKE deserializePrivateKey(seed) is the unwrap-key API and
 *     publicOf(seed) is the public half.
 *   - the lifecycle verbs: newSeed, publicOf, kid, wrap, unwrap, unwrapAny.
 */
final class HybridSuite {
    /**
     * pair checks the seed against this length, so every private key in this class is exactly 32
     * bytes.
     */
    static final int SEED = 32;
    /**
     * A 32-byte data key sealed by the AEAD grows by its 16-byte tag to 48 bytes. wrap and unwrap
     * both reject any other ciphertext length.
     */
    static final int WRAPPED = 48; // ciphertext plus tag

    /**
     * Shared by both suites. Only newSeed draws from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The default suite: X-Wing. */
    static final HybridSuite XWING =
            new HybridSuite("xwing", (short) 0x647A, (short) 0x0001, 1216, 1120,
                    "conclave audio wrap hybrid v1");

    /** The alternative suite: ML-KEM-1024 + P-384, with HKDF-SHA384. */
    static final HybridSuite MLKEM1024_P384 =
            new HybridSuite("mlkem1024-p384", (short) 0x0051, (short) 0x0002, 1665, 1665,
                    "conclave audio wrap hybrid v2");

    /** The suite name, used as the key id prefix and in recipient entries. */
    final String kem;
    /** The HPKE KEM codepoint. */
    final short kemId;
    /** The HPKE KDF codepoint (HKDF-SHA256 or HKDF-SHA384). */
    final short kdfId;
    /** The encoded public key size, in bytes. */
    final int publicBytes;
    /** The encapsulated key (enc) size, in bytes. */
    final int encBytes;
    /**
     * The UTF-8 domain label, which differs per suite. info(kid, aad) puts it at the front of
     * every HPKE info string.
     */
    final byte[] info;

    /**
     * Sizes are not checked here. kid, wrap and unwrap compare against them later.
     */
    HybridSuite(String kem, short kemId, short kdfId, int publicBytes, int encBytes, String label) {
        this.kem = kem;
        this.kemId = kemId;
        this.kdfId = kdfId;
        this.publicBytes = publicBytes;
        this.encBytes = encBytes;
        this.info = label.getBytes(StandardCharsets.UTF_8);
    }

    /** A fresh HPKE instance for this suite: Base mode, the KEM/KDF, AES-256-GCM. */
    HPKE hpke() {
        // A new instance on every call, so no HPKE object is reused between operations. The last
        // argument is the AEAD codepoint, which is the same for both suites.
        return new HPKE(HPKE.mode_base, kemId, kdfId, (short) 0x0002);
    }

    /** A fresh random seed this suite accepts, re-drawn up to eight times if a draw is refused. */
    byte[] newSeed() {
        // Each candidate is tested with the same expansion that pair runs. A refused draw is
        // zeroed before the next one, and after eight refusals the method stops with an unchecked
        // exception instead of looping.
        for (int i = 0; i < 8; i++) {
            byte[] seed = new byte[SEED];
            RANDOM.nextBytes(seed);
            try {
                pair(seed);
                return seed;
            } catch (GeneralSecurityException e) {
                Arrays.fill(seed, (byte) 0);
            }
        }
        throw new IllegalStateException("no usable " + kem + " seed");
    }

    /**
     * The keypair a seed denotes: BouncyCastle's deserializePrivateKey is the
     * seed expansion, so the keypair is deterministic from the seed. An
     * off-size seed, or one the expansion refuses, is refused with a checked
     * exception rather than an unchecked one.
     */
    AsymmetricCipherKeyPair pair(byte[] seed) throws GeneralSecurityException {
        // Null and off-size seeds never reach BouncyCastle. For example, a 31-byte seed fails here
        // with the size message.
        if (seed == null || seed.length != SEED) {
            throw new GeneralSecurityException("a " + kem + " seed is " + SEED + " bytes");
        }
        try {
            return hpke().deserializePrivateKey(seed, null);
        } catch (RuntimeException e) {
            // Library runtime failures are converted, with the cause kept, so callers only handle
            // GeneralSecurityException.
            throw new GeneralSecurityException(kem + " seed refused", e);
        }
    }

    /** The seed's encoded public key. */
    byte[] publicOf(byte[] seed) throws GeneralSecurityException {
        // Recomputed from the seed on every call; nothing is cached.
        return hpke().serializePublicKey(pair(seed).getPublic());
    }

    /**
     * The key id of an encoded hybrid public key: "<kem>:" plus the first
     * eight bytes of its SHA-256 in hex.
     */
    String kid(byte[] pub) throws GeneralSecurityException {
        // The length check ties a kid to its suite. A 1216-byte key passes only for X-Wing, and a
        // 1665-byte key only for the other suite.
        if (pub == null || pub.length != publicBytes) {
            throw new GeneralSecurityException("a " + kem + " public key is " + publicBytes + " bytes");
        }
        // Only the first eight of the 32 digest bytes are used, giving sixteen lowercase hex
        // characters. An X-Wing kid is therefore "xwing:" followed by 16 hex digits, 22 characters
        // in all.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(pub);
        StringBuilder kid = new StringBuilder(kem).append(':');
        for (int i = 0; i < 8; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so %02x prints exactly two
            // digits. For example, byte -1 prints as "ff".
            kid.append(String.format("%02x", hash[i] & 0xFF));
        }
        return kid.toString();
    }

    /** The HPKE info: the domain label, then the kid and the wrap AAD. */
    byte[] info(String kid, String aad) {
        // Example: with X-Wing, kid K and aad "track", the info is the UTF-8 bytes of "conclave
        // audio wrap hybrid v1|K|track".
        byte[] tail = ("|" + kid + "|" + aad).getBytes(StandardCharsets.UTF_8);
        byte[] joined = new byte[info.length + tail.length];
        System.arraycopy(info, 0, joined, 0, info.length);
        System.arraycopy(tail, 0, joined, info.length, tail.length);
        return joined;
    }

    /**
     * Wrap one data key for one recipient public key, binding both the
     * recipient and the AAD. The recipient's label is metadata; only the
     * public key and its key id matter to the wrap.
     */
    AudioEnvelope.Recipient wrap(byte[] dataKey, byte[] publicKey, String aad,
                                 String label, String kvKeyName) throws GeneralSecurityException {
        // Only 32-byte keys are accepted, which is what makes the sealed output exactly WRAPPED
        // bytes. A null dataKey throws NullPointerException here.
        if (dataKey.length != 32) {
            throw new GeneralSecurityException("a data key is 32 bytes");
        }
        // kid also rejects a wrong-length public key before any HPKE work is done.
        String kid = kid(publicKey);
        HPKE hpke = hpke();
        byte[][] sealed;
        try {
            // The AEAD associated data is empty; the AAD is bound through info instead, together
            // with the recipient's kid.
            sealed = hpke.seal(hpke.deserializePublicKey(publicKey),
                    info(kid, aad), new byte[0], dataKey, null, null, null);
        } catch (InvalidCipherTextException | RuntimeException e) {
            // Checked and runtime library failures both surface as one checked type.
            throw new GeneralSecurityException("hybrid wrap failed", e);
        }
        // seal returns the ciphertext at index 0 and the encapsulated key at index 1.
        byte[] enc = sealed[1];
        // Output sizes are checked again, so wrap never emits an entry that unwrap would reject by
        // size.
        if (enc.length != encBytes || sealed[0].length != WRAPPED) {
            throw new GeneralSecurityException("hybrid wrap has the wrong sizes");
        }
        // Both binary parts are stored base64url-encoded. The entry records kem so that unwrap can
        // refuse entries from the other suite.
        return AudioEnvelope.Recipient.hybrid(label, kid,
                AudioEnvelope.b64u(enc),
                AudioEnvelope.b64u(sealed[0]), kvKeyName, kem);
    }

    /**
     * Recover the data key from one entry using the recipient's private
     * seed. Every malformation, a non-base64url enc or an off-size part
     * included, is refused with a checked exception rather than raised as an
     * unchecked Base64 or cryptographic error. Fails for any recipient other
     * than the holder of that key.
     */
    byte[] unwrap(AudioEnvelope.Recipient recipient, String aad, byte[] seed)
            throws GeneralSecurityException {
        // The entry's kem and kid prefix are checked before any decoding, so a seed is never tried
        // against the other suite's entry. The kid is not compared with the seed here; a wrong
        // holder is caught when open fails to authenticate.
        if (!kem.equals(recipient.kem) || recipient.kid == null
                || !recipient.kid.startsWith(kem + ":")) {
            throw new GeneralSecurityException("not a " + kem + " entry");
        }
        byte[] enc;
        byte[] wrapped;
        try {
            // A null field is replaced by an empty string, so it reaches the size check instead of
            // being passed on as null.
            enc = AudioEnvelope.unb64u(recipient.enc == null ? "" : recipient.enc);
            wrapped = AudioEnvelope.unb64u(recipient.wrapped == null ? "" : recipient.wrapped);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("hybrid recipient entry is not base64url", e);
        }
        // For X-Wing, enc must be 1120 bytes and wrapped must be 48 bytes.
        if (enc.length != encBytes || wrapped.length != WRAPPED) {
            throw new GeneralSecurityException("hybrid recipient entry has the wrong sizes");
        }
        try {
            // The entry's own kid, not one recomputed from the seed, goes into info, so it must
            // match the kid used at wrap time. A GeneralSecurityException from pair for a bad seed
            // passes through uncaught.
            return hpke().open(enc, pair(seed), info(recipient.kid, aad),
                    new byte[0], wrapped, null, null, null);
        } catch (InvalidCipherTextException | RuntimeException e) {
            throw new GeneralSecurityException("the wrapped key does not authenticate", e);
        }
    }

    /**
     * Try every entry of this suite whose key id matches the caller's seed.
     * Null means no entry of this suite could be opened with this seed (or
     * the list carries none).
     */
    byte[] unwrapAny(List<AudioEnvelope.Recipient> recipients, String aad, byte[] seed) {
        String mine;
        try {
            // The caller's kid is computed once. An unusable seed yields null rather than an
            // exception, the same result as having no entry.
            mine = kid(publicOf(seed));
        } catch (GeneralSecurityException e) {
            return null;
        }
        for (AudioEnvelope.Recipient recipient : recipients) {
            // Entries for the other suite or for other keys are skipped without any cryptographic
            // work.
            if (!kem.equals(recipient.kem) || !mine.equals(recipient.kid)) {
                continue;
            }
            try {
                // The first matching entry that opens wins; later entries with the same kid are
                // not tried.
                return unwrap(recipient, aad, seed);
            } catch (GeneralSecurityException e) {
                // a malformed own entry: try the next one
            }
        }
        // Reached when no entry matches, or when every matching entry failed to open.
        return null;
    }
}
