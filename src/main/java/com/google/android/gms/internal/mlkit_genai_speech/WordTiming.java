/*
 * Holds confidence_ and word_ with bitField0_; zzb gives zzE's result, a new instance, a
 * WordTimingBuilder, the default or zzB's result, and AlternativeList names WordTiming.class in
 * its own zzE array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class WordTiming extends zzafm implements zzagq {
    static final WordTiming DEFAULT_INSTANCE = new WordTiming();
    private int bitField0_;
    private float confidence_;
    private String word_;

    static {
        zzafm.zzD(WordTiming.class, DEFAULT_INSTANCE);
    }

    private WordTiming() {
        this.word_ = "";
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // method 1 returns null at once; method 2 and methods above 7 return null at the last
        // test, while method 6 returns the shared default.
        if (methodInt != 0) {
            if (methodInt == 2) {
                return zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            } else if (methodInt == 3) {
                return new WordTiming();
            } else {
                if (methodInt == 4) {
                    return new WordTimingBuilder(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(WordTiming.class);
            }
        } else {
            return null;
        }
    }
}
