/*
 * Holds two int fields, recognitionCounts_ and textMetrics_, with bitField0_; zzb answers with
 * zzE's result, a new instance, a TraceInfoBuilder, the default or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionCounters extends zzafm implements zzagq {
    static final RecognitionCounters DEFAULT_INSTANCE;
    private int bitField0_;
    private int recognitionCounts_;
    private int textMetrics_;

    static {
        // Building the instance here and assigning DEFAULT_INSTANCE before calling zzD keeps the
        // field set by the time zzD sees the instance.
        RecognitionCounters m = new RecognitionCounters();
        DEFAULT_INSTANCE = m;
        zzafm.zzD(RecognitionCounters.class, m);
    }

    private RecognitionCounters() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int method, Object arg1, Object arg2) {
        // With no methodInt 0 test, methods 1 and 2 (methodInt 0 and 1) fall to null, as does any
        // method above 7; method 7 reaches zzB.
        int methodInt = method - 1;
        if (methodInt == 2) {
            return zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", RecognitionCountsVerifier.INSTANCE, "", TextMetricsVerifier.INSTANCE});
        } else if (methodInt == 3) {
            return new RecognitionCounters();
        } else {
            if (methodInt == 4) {
                return new TraceInfoBuilder(null);
            }
            if (methodInt == 5) {
                return DEFAULT_INSTANCE;
            }
            if (methodInt != 6) {
                return null;
            }
            return zzafm.zzB(RecognitionCounters.class);
        }
    }
}
