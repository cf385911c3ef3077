/*
 * Created by zzel.zzb on op 5 and seeded with zzel's default instance zzf, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzek extends zzafg implements zzagq {
    zzek(byte[] b) {
        super(zzel.zzf);
    }

    private zzek() {
        super(null);
        throw null;
    }
}
