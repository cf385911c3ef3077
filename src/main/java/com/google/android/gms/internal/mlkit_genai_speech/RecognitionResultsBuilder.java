package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionResultsBuilder extends zzafg implements zzagq {
    RecognitionResultsBuilder(byte[] unused) {
        super(RecognitionResults.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private RecognitionResultsBuilder() {
        super(null);
        throw null;
    }
}
