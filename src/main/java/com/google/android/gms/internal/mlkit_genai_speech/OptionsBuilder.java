/*
 * Builder whose constructor seeds its parent with SpeechEvent.DEFAULT_INSTANCE; the private
 * constructor ends in throw null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class OptionsBuilder extends zzafg implements zzagq {
    OptionsBuilder(byte[] marker) {
        super(SpeechEvent.DEFAULT_INSTANCE);
    }

    private OptionsBuilder() {
        super(null);
        throw null;
    }
}
