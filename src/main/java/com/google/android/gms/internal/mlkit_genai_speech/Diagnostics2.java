/*
 * Message type holding enabled and verbose flags plus a nested Metadata field. One default
 * instance is registered at class load, and zzb answers numbered runtime requests, handing out a
 * DiagnosticsBuilder when a builder is requested.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class Diagnostics2 extends zzafm implements zzagq {
    static final Diagnostics2 DEFAULT_INSTANCE;
    private int bitField0_;
    private boolean isEnabled_;
    private boolean isVerbose_;
    /**
     * Starts as null on every new instance, DEFAULT_INSTANCE included, because the empty
     * constructor never assigns it.
     */
    private Metadata meta_;

    static {
        Diagnostics2 defaultInstance = new Diagnostics2();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(Diagnostics2.class, defaultInstance);
    }

    private Diagnostics2() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new Diagnostics2();
            case 4:
                return new DiagnosticsBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(Diagnostics2.class);
            default:
                return null;
        }
    }
}
