package com.google.android.gms.internal.mlkit_genai_speech;

public final class AlternativeListBuilder extends zzafg implements zzagq {
    AlternativeListBuilder(byte[] unused) {
        super(AlternativeList.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private AlternativeListBuilder() {
        super(null);
        throw null;
    }
}
