/*
 * Builder that starts from Hypothesis.DEFAULT_INSTANCE; its private no-argument constructor ends
 * in throw null, which raises a NullPointerException.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class HypothesisBuilder extends zzafg implements zzagq {
    HypothesisBuilder(byte[] marker) {
        super(Hypothesis.DEFAULT_INSTANCE);
    }

    private HypothesisBuilder() {
        super(null);
        throw null;
    }
}
