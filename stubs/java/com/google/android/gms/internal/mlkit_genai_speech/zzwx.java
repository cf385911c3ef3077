// Stand-in (stubs/): the stats event types of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech;

public enum zzwx {
    SAPI_SPEECH_RECOGNITION_CREATE, SAPI_SPEECH_RECOGNITION_CLOSE, SAPI_SPEECH_RECOGNITION_INFERENCE;

    /** The number the messages store for this value. */
    public final int zza() {
        return ordinal() + 1;
    }
}
