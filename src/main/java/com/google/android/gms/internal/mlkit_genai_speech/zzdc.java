package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdc extends zzafg implements zzagq {
    zzdc(byte[] bArr) {
        super(zzdd.zzh);
    }

    // Not meant to be called; always fails.
    private zzdc() {
        super(null);
        throw null;
    }
}
