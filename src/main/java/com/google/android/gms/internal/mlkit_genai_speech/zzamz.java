package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzamz extends zzafg implements zzagq {
    zzamz(byte[] unused) {
        super(zzana.zzf);
    }
}
