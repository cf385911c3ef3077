// Stand-in (stubs/): the audio sources named in the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzabn {
    SOURCE_PFD, SOURCE_MIC;

    /** The number the messages store for this value. */
    public final int zza() {
        return ordinal() + 1;
    }
}
