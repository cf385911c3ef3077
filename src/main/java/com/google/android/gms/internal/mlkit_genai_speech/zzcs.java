package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcs extends zzafg implements zzagq {
    zzcs(byte[] bArr) {
        super(zzct.zze);
    }

    // Not meant to be called; always fails.
    private zzcs() {
        super(null);
        throw null;
    }
}
