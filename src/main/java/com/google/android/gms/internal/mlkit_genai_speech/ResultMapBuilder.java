package com.google.android.gms.internal.mlkit_genai_speech;

public final class ResultMapBuilder extends zzafg implements zzagq {
    ResultMapBuilder(byte[] unused) {
        super(ResultMap.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private ResultMapBuilder() {
        super(null);
        throw null;
    }
}
