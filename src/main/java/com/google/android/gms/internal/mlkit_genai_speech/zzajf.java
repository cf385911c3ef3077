package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajf extends zzafg implements zzagq {
    zzajf(byte[] unused) {
        super(zzajh.zzg);
    }

    // Not meant to be called; always throws.
    private zzajf() {
        super(null);
        throw null;
    }
}
