/*
 * Created by zzdv.zzb on op 5 and seeded with zzdv's default instance zze, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdu extends zzafg implements zzagq {
    zzdu(byte[] b) {
        super(zzdv.zze);
    }

    private zzdu() {
        super(null);
        throw null;
    }
}
