package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognizerStateBuilder extends zzafg implements zzagq {
    RecognizerStateBuilder(byte[] unused) {
        super(RecognizerState.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private RecognizerStateBuilder() {
        super(null);
        throw null;
    }
}
