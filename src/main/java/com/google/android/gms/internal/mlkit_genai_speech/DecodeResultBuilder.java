/*
 * Builder seeded with DecodeResult.DEFAULT_INSTANCE; the marker is ignored, and the private
 * constructor always throws.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class DecodeResultBuilder extends zzafg implements zzagq {
    DecodeResultBuilder(byte[] marker) {
        super(DecodeResult.DEFAULT_INSTANCE);
    }

    private DecodeResultBuilder() {
        super(null);
        throw null;
    }
}
