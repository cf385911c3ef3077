/*
 * Created by zzee.zzb on op 5 and seeded with zzee's default instance zze, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzed extends zzafg implements zzagq {
    zzed(byte[] b) {
        super(zzee.zze);
    }

    private zzed() {
        super(null);
        throw null;
    }
}
