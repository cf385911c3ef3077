/*
 * Message type holding average, noise-floor and peak levels as floats, with one registered default
 * instance. zzb dispatches numbered runtime requests, and for a builder request it returns a
 * ResponseDetailBuilder.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AudioLevelStats extends zzafm implements zzagq {
    static final AudioLevelStats DEFAULT_INSTANCE;
    private int bitField0_;
    private float averageLevel_;
    private float noiseFloor_;
    private float peakLevel_;

    static {
        AudioLevelStats defaultInstance = new AudioLevelStats();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(AudioLevelStats.class, defaultInstance);
    }

    private AudioLevelStats() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                Object[] objects = {"", "", "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new AudioLevelStats();
            case 4:
                return new ResponseDetailBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(AudioLevelStats.class);
            default:
                return null;
        }
    }
}
