/*
 * Defines a message type carrying four AudioChunk fields, a long timestamp and a text string, with
 * bitField0 beside them. Its static block registers the default instance with zzafm.zzD. zzb then
 * maps each handled code to the descriptor, a new instance, a builder, the default instance or
 * zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioFrame extends zzafm implements zzagq {
    static final AudioFrame DEFAULT_INSTANCE;
    private int bitField0;
    private AudioChunk speechChunk;
    private AudioChunk requestChunk;
    private long timestamp;
    private AudioChunk configChunk;
    private AudioChunk extraChunk;
    private String text = "";

    static {
        AudioFrame audioFrame = new AudioFrame();
        DEFAULT_INSTANCE = audioFrame;
        zzafm.zzD(AudioFrame.class, audioFrame);
    }

    private AudioFrame() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        // With i = 5, i2 is 4, so a new AudioFrameBuilder comes back. Code 1 returns null here
        // because this type keeps no memoized byte.
        int i2 = i - 1;
        if (i2 == 2) {
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", ""});
        }
        if (i2 == 3) {
            return new AudioFrame();
        }
        if (i2 == 4) {
            return new AudioFrameBuilder(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(AudioFrame.class);
        }
        return null;
    }
}
