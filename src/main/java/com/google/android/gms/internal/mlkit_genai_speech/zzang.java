package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzang extends zzafg implements zzagq {
    zzang(byte[] unused) {
        super(zzanh.zzg);
    }
}
