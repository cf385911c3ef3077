package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzams extends zzafg implements zzagq {
    zzams(byte[] unused) {
        super(zzamt.zzf);
    }
}
