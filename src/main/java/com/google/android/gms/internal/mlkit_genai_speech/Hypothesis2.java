/*
 * Holds text_ and a wordTimings_ list from zzK(); its zzb override returns zzE's result for the
 * default instance, a new Hypothesis2, a HypothesisBuilder3, the shared default or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Hypothesis2 extends zzafm implements zzagq {
    static final Hypothesis2 DEFAULT_INSTANCE = new Hypothesis2();
    private int bitField0_;
    private String text_;
    private zzafw wordTimings_;

    static {
        zzafm.zzD(Hypothesis2.class, DEFAULT_INSTANCE);
    }

    private Hypothesis2() {
        this.text_ = "";
        this.wordTimings_ = zzK();
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // Testing methodInt 0 first sends method 1 straight to null; methodInt 1 and values above
        // 6 also end in null at the innermost check.
        if (methodInt != 0) {
            if (methodInt == 2) {
                // ScoredText.class is the single type reference in the array given to zzE.
                Object[] objects = {"", "", "", ScoredText.class};
                return zzE(DEFAULT_INSTANCE, "", objects);
            } else if (methodInt == 3) {
                return new Hypothesis2();
            } else {
                if (methodInt == 4) {
                    return new HypothesisBuilder3(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(Hypothesis2.class);
            }
        } else {
            return null;
        }
    }
}
