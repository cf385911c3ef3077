package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzant extends zzafg implements zzagq {
    zzant(byte[] unused) {
        super(zzanu.zzi);
    }
}
