/*
 * Message type with a single segment index plus a bit field. Its registered default and zzb
 * request dispatch work like those of the other message types here, with SegmentVerifier.INSTANCE
 * in the case-2 array.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Segment extends zzafm implements zzagq {
    static final Segment DEFAULT_INSTANCE;
    private int bitField0_;
    private int segmentIndex_;

    static {
        Segment defaultInstance = new Segment();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Segment.class, defaultInstance);
    }

    private Segment() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                // Three entries, with SegmentVerifier.INSTANCE last at index 2; the array is
                // rebuilt on every case-2 call.
                Object[] objects = {"", "", SegmentVerifier.INSTANCE};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Segment();
            case 4:
                return new SegmentBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Segment.class);
            default:
                return null;
        }
    }
}
