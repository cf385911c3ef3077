package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaiy extends zzafi implements zzagq {
    zzaiy(byte[] unused) {
        super(zzaiz.zzj);
    }

    // Not meant to be called; always throws.
    private zzaiy() {
        super(null);
        throw null;
    }
}
