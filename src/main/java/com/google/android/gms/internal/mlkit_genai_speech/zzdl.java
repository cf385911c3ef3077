/*
 * Created by zzdm.zzb on op 5 and seeded with zzdm's default instance zzh, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdl extends zzafg implements zzagq {
    zzdl(byte[] b) {
        super(zzdm.zzh);
    }

    private zzdl() {
        super(null);
        throw null;
    }
}
