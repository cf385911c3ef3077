/*
 * Defines a message type with an isFinal flag and event type, error code, status code, source and
 * target ints, plus bitField0. Its static block registers the default instance, and zzb returns an
 * OptionsBuilder for code 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SpeechEvent extends zzafm implements zzagq {
    static final SpeechEvent DEFAULT_INSTANCE;
    private int bitField0;
    private boolean isFinal;
    private int eventType;
    private int errorCode;
    private int statusCode;
    /**
     * source and target start at 2 rather than 0. A fresh instance and DEFAULT_INSTANCE therefore
     * both carry 2 in these fields until changed.
     */
    private int source = 2;
    private int target = 2;

    static {
        SpeechEvent speechEvent = new SpeechEvent();
        DEFAULT_INSTANCE = speechEvent;
        zzafm.zzD(SpeechEvent.class, speechEvent);
    }

    private SpeechEvent() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 2) {
            // Three verifier singletons sit in this array: EventTypeVerifier, ErrorCodeVerifier
            // and StatusCodeVerifier.
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", "", EventTypeVerifier.INSTANCE, "", "", "", ErrorCodeVerifier.INSTANCE, "", StatusCodeVerifier.INSTANCE});
        }
        if (i2 == 3) {
            return new SpeechEvent();
        }
        if (i2 == 4) {
            return new OptionsBuilder(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(SpeechEvent.class);
        }
        return null;
    }
}
