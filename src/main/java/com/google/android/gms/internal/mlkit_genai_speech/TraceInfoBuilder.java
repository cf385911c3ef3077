/*
 * Builder seeded with RecognitionCounters' default instance; both constructors only pass that
 * instance to zzafg.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TraceInfoBuilder extends zzafg implements zzagq {
    private TraceInfoBuilder() {
        super(RecognitionCounters.DEFAULT_INSTANCE);
    }

    TraceInfoBuilder(byte[] bArr) {
        super(RecognitionCounters.DEFAULT_INSTANCE);
    }
}
