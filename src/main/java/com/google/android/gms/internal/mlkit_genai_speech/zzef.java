/*
 * Created by zzeg.zzb on op 5 and seeded with zzeg's default instance zzd, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzef extends zzafg implements zzagq {
    zzef(byte[] b) {
        super(zzeg.zzd);
    }

    private zzef() {
        super(null);
        throw null;
    }
}
