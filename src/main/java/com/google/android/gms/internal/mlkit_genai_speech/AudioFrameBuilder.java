/*
 * Builder seeded with AudioFrame's default instance; AudioFrame.zzb creates one through the byte[]
 * constructor with null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioFrameBuilder extends zzafg implements zzagq {
    private AudioFrameBuilder() {
        super(AudioFrame.DEFAULT_INSTANCE);
    }

    AudioFrameBuilder(byte[] bArr) {
        super(AudioFrame.DEFAULT_INSTANCE);
    }
}
