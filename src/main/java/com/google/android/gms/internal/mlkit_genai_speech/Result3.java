/*
 * Message type holding one value in value_, tagged by valueCase_. Its case-2 array names the
 * Segment and TimingInfo classes, and hasSegment checks the tag.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Result3 extends zzafm implements zzagq {
    static final Result3 DEFAULT_INSTANCE;
    private Object value_;
    /**
     * The tag is zero on construction, so a new Result3 answers false to hasSegment until
     * valueCase_ is set to 2.
     */
    private int valueCase_ = 0;

    static {
        Result3 defaultInstance = new Result3();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Result3.class, defaultInstance);
    }

    private Result3() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", Segment.class, TimingInfo.class};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Result3();
            case 4:
                return new ResultBuilder2(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Result3.class);
            default:
                return null;
        }
    }

    /**
     * Returns the same shared instance that zzb returns for request code 6.
     */
    public static Result3 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public final boolean hasSegment() {
        return this.valueCase_ == 2;
    }
}
