/*
 * Created by zzec.zzb on op 5 and seeded with zzec's default instance zze, whatever byte[] is
 * passed.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzeb extends zzafg implements zzagq {
    zzeb(byte[] b) {
        super(zzec.zze);
    }

    private zzeb() {
        super(null);
        throw null;
    }
}
