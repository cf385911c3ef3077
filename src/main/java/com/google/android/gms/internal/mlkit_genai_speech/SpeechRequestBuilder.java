/*
 * Builder seeded with SpeechRequestOptions.DEFAULT_INSTANCE that ignores its marker; its private
 * no-argument constructor cannot return normally.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SpeechRequestBuilder extends zzafg implements zzagq {
    SpeechRequestBuilder(byte[] marker) {
        super(SpeechRequestOptions.DEFAULT_INSTANCE);
    }

    private SpeechRequestBuilder() {
        super(null);
        throw null;
    }
}
