package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanr extends zzafg implements zzagq {
    zzanr(byte[] unused) {
        super(zzans.zzj);
    }
}
