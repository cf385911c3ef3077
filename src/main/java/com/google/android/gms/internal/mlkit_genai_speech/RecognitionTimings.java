/*
 * Holds thirteen long fields named for times, the float realTimeFactor_ and a timings_ value from
 * zzI(); zzb returns zzE's result, a new instance, a builder, the default or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionTimings extends zzafm implements zzagq {
    static final RecognitionTimings DEFAULT_INSTANCE = new RecognitionTimings();
    private int bitField0_;
    private long queueTimeMs_;
    private long decodeTimeMs_;
    private long startTimeMs_;
    private long endTimeMs_;
    private long firstByteTimeMs_;
    private long lastByteTimeMs_;
    private long idleTimeMs_;
    private float realTimeFactor_;
    private long waitTimeMs_;
    private long pauseTimeMs_;
    private long resumeTimeMs_;
    private long totalTimeMs_;
    private long setupTimeMs_;
    private long teardownTimeMs_;
    /**
     * Its initializer runs on every construction, DEFAULT_INSTANCE included, so no instance starts
     * with timings_ null.
     */
    private zzafv timings_ = zzI();

    static {
        zzafm.zzD(RecognitionTimings.class, DEFAULT_INSTANCE);
    }

    private RecognitionTimings() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // methodInt 0 (method 1) returns null at once; methodInt 1 and anything above 6 return
        // null at the end.
        if (methodInt != 0) {
            if (methodInt == 2) {
                // The array has 16 entries, equal to the 16 instance fields declared above.
                Object[] arg2a = new Object[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", arg2a);
            } else if (methodInt == 3) {
                return new RecognitionTimings();
            } else {
                if (methodInt == 4) {
                    // RecognitionCountersBuilder, as its own file shows, passes
                    // RecognitionTimings.DEFAULT_INSTANCE to its super constructor, so the builder
                    // returned here starts from this type's default.
                    return new RecognitionCountersBuilder(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(RecognitionTimings.class);
            }
        } else {
            return null;
        }
    }
}
