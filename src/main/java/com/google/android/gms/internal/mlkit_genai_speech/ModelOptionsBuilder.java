/*
 * Builder on the zzafi base seeded with ModelOptions' default instance; ModelOptions.zzb returns
 * one for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ModelOptionsBuilder extends zzafi implements zzagq {
    private ModelOptionsBuilder() {
        super(ModelOptions.DEFAULT_INSTANCE);
    }

    ModelOptionsBuilder(byte[] bArr) {
        super(ModelOptions.DEFAULT_INSTANCE);
    }
}
