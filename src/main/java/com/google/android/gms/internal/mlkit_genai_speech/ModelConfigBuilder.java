/*
 * Builder seeded with ModelConfig2.DEFAULT_INSTANCE; its private no-argument constructor always
 * throws before returning.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ModelConfigBuilder extends zzafg implements zzagq {
    ModelConfigBuilder(byte[] marker) {
        super(ModelConfig2.DEFAULT_INSTANCE);
    }

    private ModelConfigBuilder() {
        super(null);
        throw null;
    }
}
