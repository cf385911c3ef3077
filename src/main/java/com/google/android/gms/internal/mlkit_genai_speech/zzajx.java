package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajx extends zzafg implements zzagq {
    zzajx(byte[] unused) {
        super(zzajy.zzf);
    }

    // Not meant to be called; always throws.
    private zzajx() {
        super(null);
        throw null;
    }
}
