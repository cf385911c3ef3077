package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajr extends zzafg implements zzagq {
    zzajr(byte[] unused) {
        super(zzajs.zzg);
    }

    // Not meant to be called; always throws.
    private zzajr() {
        super(null);
        throw null;
    }
}
