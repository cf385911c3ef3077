/*
 * Message type with flags, a source type, a version and a labels collection. A default instance is
 * created and registered once at class load, and zzb answers runtime requests by number.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Metadata extends zzafm implements zzagq {
    static final Metadata DEFAULT_INSTANCE;
    private int bitField0_;
    private int flags_;
    /**
     * This field initializer calls zzJ() for every new instance, DEFAULT_INSTANCE included, before
     * the empty constructor body runs.
     */
    private zzaft labels_ = zzJ();
    private int sourceType_;
    private int version_;

    static {
        Metadata defaultInstance = new Metadata();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Metadata.class, defaultInstance);
    }

    private Metadata() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Metadata();
            case 4:
                return new MetadataBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Metadata.class);
            default:
                return null;
        }
    }
}
