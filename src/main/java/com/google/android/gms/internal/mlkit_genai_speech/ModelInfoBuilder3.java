package com.google.android.gms.internal.mlkit_genai_speech;

public final class ModelInfoBuilder3 extends zzafg implements zzagq {
    ModelInfoBuilder3(byte[] unused) {
        super(ModelInfo3.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private ModelInfoBuilder3() {
        super(null);
        throw null;
    }
}
