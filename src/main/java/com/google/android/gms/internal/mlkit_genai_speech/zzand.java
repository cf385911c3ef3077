package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzand extends zzafi implements zzagq {
    zzand(byte[] unused) {
        super(zzanf.zzi);
    }
}
