/*
 * Defines a message type with a spans field seeded by zzK() and a memoized byte, even though it
 * extends zzafm rather than zzafj. SpeechRequest3 keeps one in recognitionConfig, and this type's
 * descriptor array names SpeechRequest2.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TraceInfo extends zzafm implements zzagq {
    static final TraceInfo DEFAULT_INSTANCE;
    /**
     * Starts at 2. Code 1 returns it, and any code without a branch rewrites it to 0 for a null
     * obj or 1 otherwise.
     */
    private byte memoizedIsInitialized = 2;
    private zzafw spans = zzK();

    static {
        TraceInfo traceInfo = new TraceInfo();
        DEFAULT_INSTANCE = traceInfo;
        zzafm.zzD(TraceInfo.class, traceInfo);
    }

    private TraceInfo() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 0) {
            return Byte.valueOf(this.memoizedIsInitialized);
        }
        if (i2 == 2) {
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", SpeechRequest2.class});
        }
        if (i2 == 3) {
            return new TraceInfo();
        }
        if (i2 == 4) {
            // Code 5 returns an AudioConfigBuilder3, which is seeded with this class's default
            // instance.
            return new AudioConfigBuilder3(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(TraceInfo.class);
        }
        this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
        return null;
    }
}
