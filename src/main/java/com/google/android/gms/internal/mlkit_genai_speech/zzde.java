package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzde extends zzafg implements zzagq {
    zzde(byte[] bArr) {
        super(zzdi.zzi);
    }

    // Not meant to be called; always fails.
    private zzde() {
        super(null);
        throw null;
    }
}
