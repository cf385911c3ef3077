/*
 * Message type with float start and end times in seconds and a long sequence number. One default
 * instance is made and registered at class load, and zzb answers numbered runtime requests.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Timestamps extends zzafm implements zzagq {
    static final Timestamps DEFAULT_INSTANCE;
    private int bitField0_;
    private float endSeconds_;
    private float startSeconds_;
    private long sequenceNumber_;

    static {
        Timestamps defaultInstance = new Timestamps();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Timestamps.class, defaultInstance);
    }

    private Timestamps() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Timestamps();
            case 4:
                return new TimestampsBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Timestamps.class);
            default:
                return null;
        }
    }
}
