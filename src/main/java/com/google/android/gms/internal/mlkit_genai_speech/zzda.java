package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzda extends zzafg implements zzagq {
    zzda(byte[] bArr) {
        super(zzdb.zzf);
    }

    // Not meant to be called; always fails.
    private zzda() {
        super(null);
        throw null;
    }
}
