package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcy extends zzafi implements zzagq {
    zzcy(byte[] bArr) {
        super(zzdt.zzg);
    }

    // Not meant to be called; always fails.
    private zzcy() {
        super(null);
        throw null;
    }
}
