/*
 * Builder seeded with SpeechRequest.DEFAULT_INSTANCE that ignores its marker argument; the private
 * no-argument constructor always ends in an exception.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioLevelStatsBuilder extends zzafg implements zzagq {
    AudioLevelStatsBuilder(byte[] marker) {
        super(SpeechRequest.DEFAULT_INSTANCE);
    }

    private AudioLevelStatsBuilder() {
        super(null);
        throw null;
    }
}
