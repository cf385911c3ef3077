/*
 * Builder on the zzafi base seeded with RecognitionResult2's default instance, which
 * RecognitionResult2.zzb returns for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionTextBuilder extends zzafi implements zzagq {
    private RecognitionTextBuilder() {
        super(RecognitionResult2.DEFAULT_INSTANCE);
    }

    RecognitionTextBuilder(byte[] bArr) {
        super(RecognitionResult2.DEFAULT_INSTANCE);
    }
}
