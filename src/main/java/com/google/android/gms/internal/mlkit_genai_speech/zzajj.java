package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajj extends zzafg implements zzagq {
    zzajj(byte[] unused) {
        super(zzajm.zzm);
    }

    // Not meant to be called; always throws.
    private zzajj() {
        super(null);
        throw null;
    }
}
