package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzais extends zzafg implements zzagq {
    zzais(byte[] unused) {
        super(zzait.zze);
    }

    // Not meant to be called; always throws.
    private zzais() {
        super(null);
        throw null;
    }
}
