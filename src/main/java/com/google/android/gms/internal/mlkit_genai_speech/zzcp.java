package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcp extends zzafg implements zzagq {
    zzcp(byte[] bArr) {
        super(zzcq.zzb);
    }

    // Not meant to be called; always fails.
    private zzcp() {
        super(null);
        throw null;
    }
}
