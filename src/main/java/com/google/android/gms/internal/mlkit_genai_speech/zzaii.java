package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaii extends zzafg implements zzagq {
    zzaii(byte[] unused) {
        super(zzaij.zzu);
    }

    // Not meant to be called; always throws.
    private zzaii() {
        super(null);
        throw null;
    }
}
