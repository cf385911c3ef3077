package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanp extends zzafg implements zzagq {
    zzanp(byte[] unused) {
        super(zzanq.zzl);
    }
}
