package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajv extends zzafg implements zzagq {
    zzajv(byte[] unused) {
        super(zzajw.zzf);
    }

    // Not meant to be called; always throws.
    private zzajv() {
        super(null);
        throw null;
    }
}
