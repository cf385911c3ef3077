package com.google.android.gms.internal.mlkit_genai_speech;

public final class HypothesisBuilder3 extends zzafg implements zzagq {
    HypothesisBuilder3(byte[] unused) {
        super(Hypothesis2.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private HypothesisBuilder3() {
        super(null);
        throw null;
    }
}
