package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaiw extends zzafg implements zzagq {
    zzaiw(byte[] unused) {
        super(zzaix.zzg);
    }

    // Not meant to be called; always throws.
    private zzaiw() {
        super(null);
        throw null;
    }
}
