/*
 * Created by zzei.zzb on op 5 and seeded with zzei's default instance zzf, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzeh extends zzafg implements zzagq {
    zzeh(byte[] b) {
        super(zzei.zzf);
    }

    private zzeh() {
        super(null);
        throw null;
    }
}
