package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcj extends zzafg implements zzagq {
    zzcj(byte[] bArr) {
        super(zzck.zzb);
    }

    // Not meant to be called; always fails.
    private zzcj() {
        super(null);
        throw null;
    }
}
