package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzani extends zzafg implements zzagq {
    zzani(byte[] unused) {
        super(zzank.zzf);
    }
}
