// Stand-in (stubs/): the recognizer modes of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzl {
    RECOGNIZER_MODE_ONDEVICE_ONLY;

    /** The number the messages store for this value. */
    public final int zza() {
        return ordinal() + 1;
    }

    private static final zzafs VERIFIER = new zzafs() {};

    /** The check of the numbers this enum stores. */
    static zzafs zzb() {
        return VERIFIER;
    }
}
