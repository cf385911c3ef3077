package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaik extends zzafi implements zzagq {
    zzaik(byte[] unused) {
        super(zzail.zze);
    }

    // Not meant to be called; always throws.
    private zzaik() {
        super(null);
        throw null;
    }
}
