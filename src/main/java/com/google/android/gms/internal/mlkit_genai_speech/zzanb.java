package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanb extends zzafg implements zzagq {
    zzanb(byte[] unused) {
        super(zzanc.zzf);
    }
}
