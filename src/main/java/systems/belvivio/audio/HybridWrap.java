/*
 * Exposes the X-Wing suite as a public static facade in which every method forwards unchanged to
 * HybridSuite.XWING, so validation, exceptions and null results are exactly those of the suite.
 * The public constants mirror the suite's sizes for callers, but the forwarding code never reads
 * them, so changing one here does not change what is accepted.
 */
package systems.belvivio.audio;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Conclave content wrapping, X-Wing edition.
 *
 * <p>X-Wing combines X25519 and ML-KEM-768. See {@link HybridSuite} for the
 * mechanics and {@link PqWrap} for the ML-KEM-1024 + P-384 edition; this
 * class is the X-Wing default.
 */
public final class HybridWrap {
    /** The suite name. */
    public static final String KEM = "xwing";
    /** The secret: a 32-byte seed. */
    public static final int SEED = 32;
    /** The encoded public key size. */
    public static final int PUBLIC = 1216;
    /** The encapsulated key (enc) size inside a recipient entry. */
    public static final int ENC = 1120;
    /** The wrapped data key: 32-byte key plus 16-byte AEAD tag. */
    public static final int WRAPPED = 48;

    /**
     * The single suite instance that every method delegates to.
     */
    private static final HybridSuite S = HybridSuite.XWING;

    /**
     * Private, so the class is used only through its static methods.
     */
    private HybridWrap() {
    }

    /** A fresh random seed. */
    public static byte[] newSeed() {
        // Draws up to eight candidates and throws IllegalStateException if all are refused.
        return S.newSeed();
    }

    /** The seed's encoded public key. */
    public static byte[] publicOf(byte[] seed) throws GeneralSecurityException {
        // Throws GeneralSecurityException for a null seed or one that is not 32 bytes.
        return S.publicOf(seed);
    }

    /** The key id of an encoded hybrid public key: "xwing:" plus the first eight bytes of its SHA-256. */
    public static String kid(byte[] pub) throws GeneralSecurityException {
        // Rejects any key that is not exactly 1216 bytes.
        return S.kid(pub);
    }

    /** Wrap one data key for one recipient public key, binding both the recipient and the AAD. */
    public static AudioEnvelope.Recipient wrap(byte[] dataKey, byte[] publicKey, String aad,
                                               String label, String kvKeyName) throws GeneralSecurityException {
        // The same AAD string must be passed again to unwrap, or the wrapped key will not
        // authenticate.
        return S.wrap(dataKey, publicKey, aad, label, kvKeyName);
    }

    /**
     * Recover the data key from one entry using the recipient's private seed.
     * Fails for any recipient other than the holder of that key.
     */
    public static byte[] unwrap(AudioEnvelope.Recipient recipient, String aad, byte[] seed)
            throws GeneralSecurityException {
        // Entries whose kem is not "xwing" are refused before any decoding.
        return S.unwrap(recipient, aad, seed);
    }

    /**
     * Try every entry of this suite against the caller's private seed by
     * key id; null means no entry here could be opened with this seed.
     */
    public static byte[] unwrapAny(List<AudioEnvelope.Recipient> recipients, String aad,
                                   byte[] seed) {
        // Never throws GeneralSecurityException; every failure becomes null.
        return S.unwrapAny(recipients, aad, seed);
    }
}
