/*
 * Defines a large message type that groups session, network, app, stream, model, audio, locale,
 * trace and timing data as nested message fields, plus a request tag string. It extends zzafj, so
 * zzb also reports and rewrites a memoized byte, and its builder is TimingInfoBuilderV2.
 * getAudioConfig and getDefaultInstance are its two public readers; the first falls back to a
 * default Result3 when its field is unset.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class SpeechRequest3 extends zzafj implements zzagq {
    static final SpeechRequest3 DEFAULT_INSTANCE;
    /**
     * No method in this class reads or writes bitField0 or bitField1 directly.
     */
    private int bitField0;
    private int bitField1;
    private SessionInfo sessionInfo;
    private NetworkInfo networkInfo;
    private AppInfo appInfo;
    private StreamStatus streamStatus;
    private StreamOptions streamOptions;
    private RecognitionResult2 resultOptions;
    private ModelDetails modelInfo;
    private Result3 audioConfigOverride;
    private FeatureSet featureSet;
    private ResponseFormat responseFormat;
    private RecognitionCounters policy;
    private AuxOptions auxOptions;
    private AudioConfig2 audioConfig;
    private StartOptions startOptions;
    private RequestId requestId;
    private EndOptions endOptions;
    private AudioChunk sessionSegment;
    private ClientInfo clientInfo;
    private DeviceInfo deviceInfo;
    private FeatureFlags featureFlags;
    private LanguageHint languageHint;
    private AudioChunk inputChunk;
    private AudioChunk outputChunk;
    private LocaleInfo locale;
    private AudioChunk partialChunk;
    private AudioChunk finalChunk;
    private AudioChunk errorChunk;
    private AudioChunk metricChunk;
    private TraceDetails traceInfo;
    private ModelOptions modelOptions;
    private AudioChunk timestampChunk;
    private ExtraOptions extraOptions;
    private TimingInfo2 timingInfo;
    private TraceInfo recognitionConfig;
    /**
     * Starts at 2. Code 1 returns it, and any code without a branch stores 0 for a null obj or 1
     * otherwise.
     */
    private byte memoizedIsInitialized = 2;
    private String requestTag = "";

    static {
        SpeechRequest3 speechRequest3 = new SpeechRequest3();
        DEFAULT_INSTANCE = speechRequest3;
        zzafm.zzD(SpeechRequest3.class, speechRequest3);
    }

    private SpeechRequest3() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 0) {
            return Byte.valueOf(this.memoizedIsInitialized);
        }
        if (i2 == 2) {
            // Unlike ModelOptions or SpeechConfig, this descriptor array lists no class literals
            // or verifier objects.
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""});
        }
        if (i2 == 3) {
            return new SpeechRequest3();
        }
        if (i2 == 4) {
            // Code 5 returns TimingInfoBuilderV2, the zzafi builder seeded with this class's
            // default instance.
            return new TimingInfoBuilderV2(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(SpeechRequest3.class);
        }
        this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
        return null;
    }

    /**
     * Reads audioConfigOverride, not the audioConfig field. When that field is null, the shared
     * Result3 default instance is returned instead, so an unset field reads as defaults rather
     * than null.
     */
    public final Result3 getAudioConfig() {
        Result3 result3 = this.audioConfigOverride;
        return result3 == null ? Result3.getDefaultInstance() : result3;
    }

    /**
     * Returns the instance registered in the static block, the same object zzb hands back for code
     * 6.
     */
    public static SpeechRequest3 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
