package com.google.android.gms.internal.mlkit_genai_speech;

public final class RequestOptionsBuilder extends zzafi implements zzagq {
    RequestOptionsBuilder(byte[] unused) {
        super(RequestOptions.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private RequestOptionsBuilder() {
        super(null);
        throw null;
    }
}
