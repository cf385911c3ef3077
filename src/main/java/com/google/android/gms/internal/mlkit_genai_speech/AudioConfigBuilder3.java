/*
 * Builder seeded with TraceInfo's default instance; TraceInfo.zzb returns one for code 5, passing
 * null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioConfigBuilder3 extends zzafg implements zzagq {
    private AudioConfigBuilder3() {
        super(TraceInfo.DEFAULT_INSTANCE);
    }

    AudioConfigBuilder3(byte[] bArr) {
        super(TraceInfo.DEFAULT_INSTANCE);
    }
}
