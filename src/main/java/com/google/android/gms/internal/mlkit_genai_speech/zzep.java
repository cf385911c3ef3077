/*
 * Passes zzeq's static zzf to the zzafg constructor regardless of the byte[] argument.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzep extends zzafg implements zzagq {
    zzep(byte[] b) {
        super(zzeq.zzf);
    }

    private zzep() {
        super(null);
        throw null;
    }
}
