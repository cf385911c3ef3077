package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionCountersBuilder extends zzafg implements zzagq {
    RecognitionCountersBuilder(byte[] unused) {
        super(RecognitionTimings.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private RecognitionCountersBuilder() {
        super(null);
        throw null;
    }
}
