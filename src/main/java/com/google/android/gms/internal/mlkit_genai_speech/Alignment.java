/*
 * Message type with six private value fields. A static block creates one shared default instance
 * and registers it, and zzb answers numbered runtime requests by returning the zzE result, a fresh
 * instance, an AlignmentBuilder, that default, or zzafm.zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Alignment extends zzafm implements zzagq {
    static final Alignment DEFAULT_INSTANCE;
    private int alignmentType_;
    private int bitField0_;
    private float leftEdge_;
    private float offset_;
    private float rightEdge_;
    private float width_;

    static {
        // DEFAULT_INSTANCE is assigned before the zzD call, so case 5 of zzb can already return
        // it.
        Alignment defaultInstance = new Alignment();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Alignment.class, defaultInstance);
    }

    private Alignment() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            // Request code 3 lands here after the minus one, and AlignmentVerifier.INSTANCE is the
            // fifth entry of this freshly built array.
            case 2:
                Object[] objects = {"", "", "", "", AlignmentVerifier.INSTANCE, "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Alignment();
            case 4:
                return new AlignmentBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Alignment.class);
            default:
                return null;
        }
    }
}
