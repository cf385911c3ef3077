package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanv extends zzafg implements zzagq {
    zzanv(byte[] unused) {
        super(zzanw.zzg);
    }
}
