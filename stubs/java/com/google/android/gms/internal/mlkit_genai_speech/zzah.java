// Stand-in (stubs/): the client types of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzah {
    MLKIT_SDK;

    /** The number the messages store for this value. */
    public final int zza() {
        return ordinal() + 1;
    }
}
