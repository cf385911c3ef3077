package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajt extends zzafg implements zzagq {
    zzajt(byte[] unused) {
        super(zzaju.zzg);
    }

    // Not meant to be called; always throws.
    private zzajt() {
        super(null);
        throw null;
    }
}
