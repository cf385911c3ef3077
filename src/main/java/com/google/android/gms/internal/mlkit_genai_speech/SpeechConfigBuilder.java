/*
 * Builder on the zzafi base seeded with SpeechConfig's default instance; SpeechConfig.zzb returns
 * one for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SpeechConfigBuilder extends zzafi implements zzagq {
    private SpeechConfigBuilder() {
        super(SpeechConfig.DEFAULT_INSTANCE);
    }

    SpeechConfigBuilder(byte[] bArr) {
        super(SpeechConfig.DEFAULT_INSTANCE);
    }
}
