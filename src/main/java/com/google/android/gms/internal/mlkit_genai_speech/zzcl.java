package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcl extends zzafg implements zzagq {
    zzcl(byte[] bArr) {
        super(zzcm.zzb);
    }

    // Not meant to be called; always fails.
    private zzcl() {
        super(null);
        throw null;
    }
}
