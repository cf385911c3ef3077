/*
 * Created by zzeo.zzb on op 5 and seeded with zzeo's default instance zzm, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzej extends zzafg implements zzagq {
    zzej(byte[] b) {
        super(zzeo.zzm);
    }

    private zzej() {
        super(null);
        throw null;
    }
}
