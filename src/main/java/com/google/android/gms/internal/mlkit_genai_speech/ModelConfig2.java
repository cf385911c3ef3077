/*
 * Message type holding batch size, maximum length and model version as integers. zzb dispatches
 * runtime requests, and its case-2 array includes ModelConfigVerifier.INSTANCE.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ModelConfig2 extends zzafm implements zzagq {
    static final ModelConfig2 DEFAULT_INSTANCE;
    private int bitField0_;
    private int batchSize_;
    private int maxLength_;
    private int modelVersion_;

    static {
        ModelConfig2 defaultInstance = new ModelConfig2();
        DEFAULT_INSTANCE = defaultInstance;
        zzafm.zzD(ModelConfig2.class, defaultInstance);
    }

    private ModelConfig2() {
    }

    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Operation codes requested by the message runtime
        switch (methodToInvoke - 1) {
            case 2:
                // The array is positional, with ModelConfigVerifier.INSTANCE at index 2, and a
                // fresh array is built on each call.
                Object[] objects = {"", "", ModelConfigVerifier.INSTANCE, "", ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ModelConfig2();
            case 4:
                // Request code 5 maps here and returns a ModelConfigBuilder seeded with this
                // class's default.
                return new ModelConfigBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;
            case 6:
                return zzafm.zzB(ModelConfig2.class);
            default:
                return null;
        }
    }
}
