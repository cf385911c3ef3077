/*
 * Created by zzdk.zzb on op 5 and seeded with zzdk's default instance zzg, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdj extends zzafg implements zzagq {
    zzdj(byte[] b) {
        super(zzdk.zzg);
    }

    private zzdj() {
        super(null);
        throw null;
    }
}
