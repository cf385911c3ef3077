package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanl extends zzafi implements zzagq {
    zzanl(byte[] unused) {
        super(zzanm.zzy);
    }
}
