package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzamx extends zzafg implements zzagq {
    zzamx(byte[] unused) {
        super(zzamy.zzh);
    }
}
