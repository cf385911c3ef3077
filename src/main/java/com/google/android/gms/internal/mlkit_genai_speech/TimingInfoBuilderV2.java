/*
 * zzafi-based builder seeded with SpeechRequest3's default instance; SpeechRequest3.zzb returns
 * one for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TimingInfoBuilderV2 extends zzafi implements zzagq {
    private TimingInfoBuilderV2() {
        super(SpeechRequest3.DEFAULT_INSTANCE);
    }

    TimingInfoBuilderV2(byte[] bArr) {
        super(SpeechRequest3.DEFAULT_INSTANCE);
    }
}
