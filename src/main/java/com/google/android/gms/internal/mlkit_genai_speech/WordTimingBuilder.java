package com.google.android.gms.internal.mlkit_genai_speech;

public final class WordTimingBuilder extends zzafg implements zzagq {
    WordTimingBuilder(byte[] unused) {
        super(WordTiming.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private WordTimingBuilder() {
        super(null);
        throw null;
    }
}
