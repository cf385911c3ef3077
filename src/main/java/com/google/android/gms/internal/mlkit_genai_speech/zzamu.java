package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzamu extends zzafg implements zzagq {
    zzamu(byte[] unused) {
        super(zzamw.zzh);
    }
}
