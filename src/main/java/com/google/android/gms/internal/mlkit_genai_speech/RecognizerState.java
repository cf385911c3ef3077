/*
 * Holds errorMessage_ and a payload_ Object paired with payloadCase_; zzb returns zzE's result,
 * whose array names AlternativeList and Hypothesis2, a new instance, a RecognizerStateBuilder, the
 * default or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class RecognizerState extends zzafm implements zzagq {
    static final RecognizerState DEFAULT_INSTANCE = new RecognizerState();
    private int bitField0_;
    /**
     * Starts at 0 on each new instance, while payload_ stays null until set.
     */
    private int payloadCase_ = 0;
    private Object payload_;
    private String errorMessage_ = "";

    static {
        zzafm.zzD(RecognizerState.class, DEFAULT_INSTANCE);
    }

    private RecognizerState() {
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // method 1 returns null before any other test; methodInt 1 and values above 6 return null
        // at the innermost check.
        if (methodInt != 0) {
            if (methodInt == 2) {
                Object[] objects = {"", "", "", "", AlternativeList.class, Hypothesis2.class};
                return zzE(DEFAULT_INSTANCE, "", objects);
            } else if (methodInt == 3) {
                return new RecognizerState();
            } else {
                if (methodInt == 4) {
                    return new RecognizerStateBuilder(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(RecognizerState.class);
            }
        } else {
            return null;
        }
    }
}
