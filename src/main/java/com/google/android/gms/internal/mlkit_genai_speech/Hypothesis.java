/*
 * Message type describing one decoding hypothesis through integer beam index, rank, length, token
 * count, and start and end token fields. A static block creates and registers the default instance
 * before any zzb request can return it.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Hypothesis extends zzafm implements zzagq {
    static final Hypothesis DEFAULT_INSTANCE;
    private int beamIndex_;
    private int bitField0_;
    private int endToken_;
    private int length_;
    private int rank_;
    private int startToken_;
    private int tokenCount_;

    static {
        Hypothesis defaultInstance = new Hypothesis();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Hypothesis.class, defaultInstance);
    }

    private Hypothesis() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                // Seven entries are built anew on each case-2 call and passed to zzE along with
                // DEFAULT_INSTANCE, which the static block has already set.
                Object[] objects = {"", "", "", "", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Hypothesis();
            case 4:
                return new HypothesisBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Hypothesis.class);
            default:
                return null;
        }
    }
}
