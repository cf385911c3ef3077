package com.google.android.gms.internal.mlkit_genai_speech;

public final class ResultPayloadBuilder extends zzafg implements zzagq {
    ResultPayloadBuilder(byte[] unused) {
        super(ResultPayload.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private ResultPayloadBuilder() {
        super(null);
        throw null;
    }
}
