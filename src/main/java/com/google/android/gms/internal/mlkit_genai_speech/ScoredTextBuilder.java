package com.google.android.gms.internal.mlkit_genai_speech;

public final class ScoredTextBuilder extends zzafg implements zzagq {
    ScoredTextBuilder(byte[] unused) {
        super(ScoredText.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private ScoredTextBuilder() {
        super(null);
        throw null;
    }
}
