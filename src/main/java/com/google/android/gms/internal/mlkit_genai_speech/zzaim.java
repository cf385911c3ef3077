package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaim extends zzafi implements zzagq {
    zzaim(byte[] unused) {
        super(zzain.zze);
    }

    // Not meant to be called; always throws.
    private zzaim() {
        super(null);
        throw null;
    }
}
