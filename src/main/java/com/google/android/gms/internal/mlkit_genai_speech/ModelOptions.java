/*
 * Defines a message type holding a count, an untyped value with an int kind, an options field, a
 * model name and a ModelInfo config. It extends zzafj, keeps a memoized byte and returns a
 * zzafi-based builder. Its descriptor array names OptionsPayload, SessionOptions, SpeechConfig and
 * AudioSource2, along with ModelOptionsTypeVerifier.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ModelOptions extends zzafj implements zzagq {
    static final ModelOptions DEFAULT_INSTANCE;
    private int bitField0;
    private int count;
    private Object value;
    private int kind = 0;
    /**
     * Starts at 2. zzb returns it for code 1 and overwrites it for any code without a branch; for
     * example, code 2 with a null obj stores 0.
     */
    private byte memoizedIsInitialized = 2;
    private zzafw options = zzK();
    private String modelName = "";
    private ModelInfo config;

    static {
        ModelOptions modelOptions = new ModelOptions();
        DEFAULT_INSTANCE = modelOptions;
        zzafm.zzD(ModelOptions.class, modelOptions);
    }

    private ModelOptions() {
    }

    @Override // com.google.android.gms.internal.mlkit_genai_speech.zzafm
    protected final Object zzb(int i, Object obj, Object obj2) {
        int i2 = i - 1;
        if (i2 == 0) {
            return Byte.valueOf(this.memoizedIsInitialized);
        }
        if (i2 == 2) {
            return zzafm.zzE(DEFAULT_INSTANCE, "", new Object[]{"", "", "", OptionsPayload.class, SessionOptions.class, "", ModelOptionsTypeVerifier.INSTANCE, SpeechConfig.class, "", "", AudioSource2.class, ""});
        }
        if (i2 == 3) {
            return new ModelOptions();
        }
        if (i2 == 4) {
            return new ModelOptionsBuilder(null);
        }
        if (i2 == 5) {
            return DEFAULT_INSTANCE;
        }
        if (i2 == 6) {
            return zzafm.zzB(ModelOptions.class);
        }
        // Reached for code 2 and for codes above 7. obj is only tested for null, so any non-null
        // obj stores 1.
        this.memoizedIsInitialized = obj == null ? (byte) 0 : (byte) 1;
        return null;
    }
}
