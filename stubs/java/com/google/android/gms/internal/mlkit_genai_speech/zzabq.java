// Stand-in (stubs/): the recognizer modes named in the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzabq {
    MODE_BASIC, MODE_ADVANCED, MODE_UNKNOWN;

    /** The number the messages store for this value. */
    public final int zza() {
        return ordinal() + 1;
    }
}
