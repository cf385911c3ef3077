/*
 * Message type recording a decode outcome: a final flag, a status, a score, a word count, and
 * start and end times in milliseconds held as longs. Its registered default instance and zzb
 * dispatch use the same request codes as the other message types here.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class DecodeResult extends zzafm implements zzagq {
    static final DecodeResult DEFAULT_INSTANCE;
    private int bitField0_;
    private boolean isFinal_;
    private int status_;
    private long endTimeMs_;
    private float score_;
    private long startTimeMs_;
    private int wordCount_;

    static {
        DecodeResult defaultInstance = new DecodeResult();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(DecodeResult.class, defaultInstance);
    }

    private DecodeResult() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", "", "", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new DecodeResult();
            case 4:
                // Request code 5 (case 4) yields a DecodeResultBuilder, which itself starts from
                // DEFAULT_INSTANCE.
                return new DecodeResultBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(DecodeResult.class);
            default:
                return null;
        }
    }
}
