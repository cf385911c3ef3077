/*
 * Builder seeded with Confidence3's default instance, returned by Confidence3.zzb for code 5 with
 * null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ConfidenceBuilder3 extends zzafg implements zzagq {
    private ConfidenceBuilder3() {
        super(Confidence3.DEFAULT_INSTANCE);
    }

    ConfidenceBuilder3(byte[] bArr) {
        super(Confidence3.DEFAULT_INSTANCE);
    }
}
