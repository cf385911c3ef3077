package com.google.android.gms.internal.mlkit_genai_speech;

public final class ErrorDetailsBuilder extends zzafg implements zzagq {
    ErrorDetailsBuilder(byte[] unused) {
        super(ErrorDetails.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private ErrorDetailsBuilder() {
        super(null);
        throw null;
    }
}
