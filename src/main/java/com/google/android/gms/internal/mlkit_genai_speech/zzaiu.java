package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaiu extends zzafg implements zzagq {
    zzaiu(byte[] unused) {
        super(zzaiv.zzg);
    }

    // Not meant to be called; always throws.
    private zzaiu() {
        super(null);
        throw null;
    }
}
