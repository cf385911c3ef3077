package com.google.android.gms.internal.mlkit_genai_speech;

public final class LanguageTagBuilder3 extends zzafg implements zzagq {
    LanguageTagBuilder3(byte[] unused) {
        super(LanguageTag3.DEFAULT_INSTANCE);
    }

    // Not meant to be called; always fails.
    private LanguageTagBuilder3() {
        super(null);
        throw null;
    }
}
