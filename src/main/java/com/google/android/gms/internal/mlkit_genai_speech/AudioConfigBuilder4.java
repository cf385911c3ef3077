package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioConfigBuilder4 extends zzafi implements zzagq {
    AudioConfigBuilder4(byte[] unused) {
        super(AudioConfig3.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private AudioConfigBuilder4() {
        super(null);
        throw null;
    }
}
