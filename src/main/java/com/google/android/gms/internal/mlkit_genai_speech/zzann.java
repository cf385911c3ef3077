package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzann extends zzafg implements zzagq {
    zzann(byte[] unused) {
        super(zzano.zzl);
    }
}
