package com.google.android.gms.internal.mlkit_genai_speech;

public final class ResultSetBuilder extends zzafg implements zzagq {
    ResultSetBuilder(byte[] unused) {
        super(ResultSet.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private ResultSetBuilder() {
        super(null);
        throw null;
    }
}
