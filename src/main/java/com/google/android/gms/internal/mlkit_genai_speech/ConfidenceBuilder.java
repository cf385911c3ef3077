/*
 * Builder seeded with Confidence.DEFAULT_INSTANCE; its private no-argument constructor cannot
 * return normally.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ConfidenceBuilder extends zzafg implements zzagq {
    ConfidenceBuilder(byte[] marker) {
        super(Confidence.DEFAULT_INSTANCE);
    }

    private ConfidenceBuilder() {
        super(null);
        throw null;
    }
}
