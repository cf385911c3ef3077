/*
 * Holds one payload_ Object paired with payloadCase_; zzb returns zzE's result, whose array names
 * SegmentList, ResultSet and ResultDetails, a new instance, a ResultPayloadBuilder, the default or
 * zzB's result, and ResultMap reads the default through getDefaultInstance.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ResultPayload extends zzafm implements zzagq {
    static final ResultPayload DEFAULT_INSTANCE = new ResultPayload();
    private Object payload_;
    /**
     * 0 on each new instance, while payload_ stays null until set.
     */
    private int payloadCase_ = 0;

    static {
        zzafm.zzD(ResultPayload.class, DEFAULT_INSTANCE);
    }

    private ResultPayload() {
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // method 1 returns null at once; methodInt 1 and values above 6 return null at the
        // innermost check.
        if (methodInt != 0) {
            if (methodInt == 2) {
                return zzE(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[] {
                            "",
                            "",
                            SegmentList.class,
                            ResultSet.class,
                            ResultDetails.class
                        });
            } else if (methodInt == 3) {
                return new ResultPayload();
            } else {
                if (methodInt == 4) {
                    return new ResultPayloadBuilder(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(ResultPayload.class);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the same DEFAULT_INSTANCE object on every call; ResultMap's zzb passes it to
     * zzagj.zza.
     */
    public static ResultPayload getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }
}
