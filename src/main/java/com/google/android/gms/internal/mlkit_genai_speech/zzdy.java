/*
 * Created by zzea.zzb on op 5 and seeded with zzea's default instance zzg, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdy extends zzafg implements zzagq {
    zzdy(byte[] b) {
        super(zzea.zzg);
    }

    private zzdy() {
        super(null);
        throw null;
    }
}
