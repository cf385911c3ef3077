/*
 * Message type with an integer duration and start and end offsets. zzb dispatches runtime requests
 * and places TimingInfoVerifier.INSTANCE in its case-2 array, and Result3 passes TimingInfo.class
 * in its own case-2 array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class TimingInfo extends zzafm implements zzagq {
    static final TimingInfo DEFAULT_INSTANCE;
    private int bitField0_;
    private int durationMs_;
    private int endOffset_;
    private int startOffset_;

    static {
        TimingInfo defaultInstance = new TimingInfo();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(TimingInfo.class, defaultInstance);
    }

    private TimingInfo() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                // Positional array of five entries, with TimingInfoVerifier.INSTANCE at index 2,
                // rebuilt on each request.
                Object[] objects = {"", "", TimingInfoVerifier.INSTANCE, "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new TimingInfo();
            case 4:
                return new TimingInfoBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(TimingInfo.class);
            default:
                return null;
        }
    }
}
