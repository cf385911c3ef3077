package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajc extends zzafg implements zzagq {
    zzajc(byte[] unused) {
        super(zzaje.zzi);
    }

    // Not meant to be called; always throws.
    private zzajc() {
        super(null);
        throw null;
    }
}
