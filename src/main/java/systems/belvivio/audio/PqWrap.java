/*
 * Exposes the ML-KEM-1024 + P-384 suite through the same static verbs as HybridWrap, each
 * forwarding to HybridSuite.MLKEM1024_P384. Entries it writes carry kem "mlkem1024-p384" and kids
 * with that prefix, so they can share one recipient list with X-Wing entries, and each facade's
 * unwrapAny skips the other's entries. The public constants duplicate the suite's sizes and are
 * not consulted by the forwarding code.
 */
package systems.belvivio.audio;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Conclave content wrapping, ML-KEM-1024 + P-384 edition.
 *
 * <p>Same {@link HybridSuite} mechanics as {@link HybridWrap}; the kem
 * string is carried in the entries, so entries name the construction they
 * use.
 */
public final class PqWrap {
    /** The suite name. */
    public static final String KEM = "mlkem1024-p384";
    /** The secret: a 32-byte seed for the pair. */
    public static final int SEED = 32;
    /** The encoded public key size: 1665 bytes. */
    public static final int PUBLIC = 1665;
    /** The encapsulated key (enc) inside a recipient entry: 1665 bytes. */
    public static final int ENC = 1665;
    /** The wrapped data key: 32-byte key plus 16-byte AEAD tag. */
    public static final int WRAPPED = 48;

    /**
     * The single suite instance that every method delegates to.
     */
    private static final HybridSuite S = HybridSuite.MLKEM1024_P384;

    /**
     * Private, so the class is used only through its static methods.
     */
    private PqWrap() {
    }

    /** A fresh random seed. */
    public static byte[] newSeed() {
        // Gives up with IllegalStateException after eight refused draws.
        return S.newSeed();
    }

    /** The seed's encoded public key. */
    public static byte[] publicOf(byte[] seed) throws GeneralSecurityException {
        // Throws GeneralSecurityException for a null seed or one that is not 32 bytes.
        return S.publicOf(seed);
    }

    /** The key id of an encoded hybrid public key: "mlkem1024-p384:" plus the first eight bytes of its SHA-256. */
    public static String kid(byte[] pub) throws GeneralSecurityException {
        // Rejects any key that is not exactly 1665 bytes.
        return S.kid(pub);
    }

    /** Wrap one data key for one recipient public key, binding both the recipient and the AAD. */
    public static AudioEnvelope.Recipient wrap(byte[] dataKey, byte[] publicKey, String aad,
                                               String label, String kvKeyName) throws GeneralSecurityException {
        // The wrap is refused unless the encapsulated key comes out at exactly 1665 bytes.
        return S.wrap(dataKey, publicKey, aad, label, kvKeyName);
    }

    /**
     * Recover the data key from one entry using the recipient's private seed.
     * Fails for any recipient other than the holder of that key.
     */
    public static byte[] unwrap(AudioEnvelope.Recipient recipient, String aad, byte[] seed)
            throws GeneralSecurityException {
        // Entries whose kem is not "mlkem1024-p384" are refused before decoding.
        return S.unwrap(recipient, aad, seed);
    }

    /**
     * Try every entry of this suite against the caller's private seed by
     * key id; null means no entry here could be opened with this seed.
     */
    public static byte[] unwrapAny(List<AudioEnvelope.Recipient> recipients, String aad,
                                   byte[] seed) {
        // Returns null rather than throwing when the seed is unusable or nothing opens.
        return S.unwrapAny(recipients, aad, seed);
    }
}
