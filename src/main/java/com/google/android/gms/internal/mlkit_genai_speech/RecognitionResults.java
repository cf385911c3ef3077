/*
 * Holds totalResults_ and statusCode_ ints with bitField0_; zzb returns zzE's result, whose array
 * carries StatusCodeVerifier.INSTANCE, a new instance, a RecognitionResultsBuilder, the default or
 * zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognitionResults extends zzafm implements zzagq {
    static final RecognitionResults DEFAULT_INSTANCE = new RecognitionResults();
    private int bitField0_;
    private int totalResults_;
    private int statusCode_;

    static {
        zzafm.zzD(RecognitionResults.class, DEFAULT_INSTANCE);
    }

    private RecognitionResults() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // method 1 returns null straight away and method 2 or any method above 7 returns null at
        // the last test; e.g. method 4 gives methodInt 3 and a new RecognitionResults whose ints
        // are 0.
        if (methodInt != 0) {
            if (methodInt == 2) {
                Object[] arg2a = new Object[]{"", "", "", StatusCodeVerifier.INSTANCE};
                return zzE(DEFAULT_INSTANCE, "", arg2a);
            } else if (methodInt == 3) {
                return new RecognitionResults();
            } else {
                if (methodInt == 4) {
                    return new RecognitionResultsBuilder(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(RecognitionResults.class);
            }
        } else {
            return null;
        }
    }
}
