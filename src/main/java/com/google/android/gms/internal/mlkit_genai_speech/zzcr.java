package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcr extends zzafg implements zzagq {
    zzcr(byte[] bArr) {
        super(zzcu.zzf);
    }

    // Not meant to be called; always fails.
    private zzcr() {
        super(null);
        throw null;
    }
}
