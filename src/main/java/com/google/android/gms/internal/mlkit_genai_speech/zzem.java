/*
 * Created by zzen.zzb on op 5 and seeded with zzen's default instance zzf, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzem extends zzafg implements zzagq {
    zzem(byte[] b) {
        super(zzen.zzf);
    }

    private zzem() {
        super(null);
        throw null;
    }
}
