package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcg extends zzafg implements zzagq {
    zzcg(byte[] bArr) {
        super(zzch.zzg);
    }

    // Not meant to be called; always fails.
    private zzcg() {
        super(null);
        throw null;
    }
}
