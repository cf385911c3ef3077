/*
 * Message type with integer level and source fields and a bit field. Its static block publishes
 * and registers a default instance, which zzb returns for request code 6.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Confidence extends zzafm implements zzagq {
    static final Confidence DEFAULT_INSTANCE;
    private int bitField0_;
    private int level_;
    private int source_;

    static {
        Confidence defaultInstance = new Confidence();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Confidence.class, defaultInstance);
    }

    private Confidence() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Confidence();
            case 4:
                return new ConfidenceBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Confidence.class);
            default:
                return null;
        }
    }
}
