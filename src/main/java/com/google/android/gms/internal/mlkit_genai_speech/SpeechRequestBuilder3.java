/*
 * Builder seeded with AudioConfig2's default instance; AudioConfig2.zzb returns one for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SpeechRequestBuilder3 extends zzafg implements zzagq {
    private SpeechRequestBuilder3() {
        super(AudioConfig2.DEFAULT_INSTANCE);
    }

    SpeechRequestBuilder3(byte[] bArr) {
        super(AudioConfig2.DEFAULT_INSTANCE);
    }
}
