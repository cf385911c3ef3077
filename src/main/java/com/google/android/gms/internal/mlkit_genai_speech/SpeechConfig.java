/*
 * Defines a message type with two zzafw fields, five float settings, request metadata, options,
 * voice settings and an AudioConfig2, extending zzafj. ModelOptions names this class in its
 * descriptor array, and this class's own array references SpeechRequest2. zzb reports the memoized
 * byte for code 1 and rewrites it for codes without a branch. Codes 3 to 7 return the descriptor,
 * a new instance, a SpeechConfigBuilder, the default instance or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SpeechConfig extends zzafj implements zzagq {
    static final SpeechConfig DEFAULT_INSTANCE;
    private int bitField0;
    /**
     * Holds 2 until zzb reaches its fallthrough; from then on it is 0 or 1 depending on whether
     * obj was null.
     */
    private byte memoizedIsInitialized = 2;
    private zzafw audioSource = zzK();
    private zzafw searchStrategy = zzK();
    private RequestMetadata requestMetadata;
    private float contentFilter;
    private float summary;
    private float textProcessing;
    private ConfigOptions options;
    private VoiceSettings voiceSettings;
    private AudioConfig2 audioConfig;
    private float voiceProfiles;
    private float pipeline;

    static {
        SpeechConfig speechConfig = new SpeechConfig();
        DEFAULT_INSTANCE = speechConfig;
        zzafm.zzD(SpeechConfig.class, speechConfig);
    }

    private SpeechConfig() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 0) {
            return Byte.valueOf(this.memoizedIsInitialized);
        }
        if (i2 == 2) {
            // SpeechRequest2.class is the only class reference in this array; TraceInfo's
            // descriptor names the same class.
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", "", "", "", SpeechRequest2.class, "", "", ""});
        }
        if (i2 == 3) {
            return new SpeechConfig();
        }
        if (i2 == 4) {
            return new SpeechConfigBuilder(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(SpeechConfig.class);
        }
        this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
        return null;
    }
}
