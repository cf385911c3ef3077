/*
 * Holds a float confidence_ and a text_ string with bitField0_; zzb returns zzE's result, a new
 * instance, a ScoredTextBuilder, the default or zzB's result, and Hypothesis2 names
 * ScoredText.class in its own zzE array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ScoredText extends zzafm implements zzagq {
    static final ScoredText DEFAULT_INSTANCE = new ScoredText();
    private int bitField0_;
    private float confidence_;
    private String text_;

    static {
        zzafm.zzD(ScoredText.class, DEFAULT_INSTANCE);
    }

    private ScoredText() {
        this.text_ = "";
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // method 1 returns null at once; method 2 and methods above 7 return null at the last
        // test, while method 7 reaches zzB.
        if (methodInt != 0) {
            if (methodInt == 2) {
                return zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            } else if (methodInt == 3) {
                return new ScoredText();
            } else {
                if (methodInt == 4) {
                    return new ScoredTextBuilder(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(ScoredText.class);
            }
        } else {
            return null;
        }
    }
}
