package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzce extends zzafg implements zzagq {
    zzce(byte[] bArr) {
        super(zzcf.zzh);
    }

    // Not meant to be called; always fails.
    private zzce() {
        super(null);
        throw null;
    }
}
