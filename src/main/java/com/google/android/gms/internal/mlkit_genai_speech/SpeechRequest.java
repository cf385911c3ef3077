/*
 * Message type for a request: streaming and punctuation flags, a maximum count of alternatives, a
 * threshold, a nested DecodeResult value, and three collections of phrases, hints and locales. zzb
 * serves the numbered runtime requests and hands out an AudioLevelStatsBuilder, which is seeded
 * with SpeechRequest.DEFAULT_INSTANCE.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SpeechRequest extends zzafm implements zzagq {
    static final SpeechRequest DEFAULT_INSTANCE;
    private int bitField0_;
    private boolean isStreaming_;
    private DecodeResult audioFormat_;
    private int maxAlternatives_;
    private float threshold_;
    private boolean enablePunctuation_;
    /**
     * Each of the three collections gets its own zzJ() call per instance, made before the empty
     * constructor body runs.
     */
    private zzaft phrases_ = zzJ();
    private zzaft hints_ = zzJ();
    private zzaft locales_ = zzJ();

    static {
        SpeechRequest defaultInstance = new SpeechRequest();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(SpeechRequest.class, defaultInstance);
    }

    private SpeechRequest() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", "", "", "", "", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new SpeechRequest();
            case 4:
                return new AudioLevelStatsBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(SpeechRequest.class);
            default:
                return null;
        }
    }
}
