/*
 * Created by zzds.zzb on op 5 and seeded with zzds's default instance zzg, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdn extends zzafg implements zzagq {
    zzdn(byte[] b) {
        super(zzds.zzg);
    }

    private zzdn() {
        super(null);
        throw null;
    }
}
