/*
 * Holds modelName_ and a zzagk field, modelCapabilities_, started from zzagk.zza(); zzb supplies
 * zzE's result, a new instance, a ModelInfoBuilder3, the default or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ModelInfo3 extends zzafm implements zzagq {
    static final ModelInfo3 DEFAULT_INSTANCE = new ModelInfo3();
    private int bitField0_;
    private zzagk modelCapabilities_;
    private String modelName_;

    static {
        zzafm.zzD(ModelInfo3.class, DEFAULT_INSTANCE);
    }

    private ModelInfo3() {
        this.modelCapabilities_ = zzagk.zza();
        this.modelName_ = "";
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // methodInt 0 returns null before any other test; methodInt 1 and values above 6 also
        // return null.
        if (methodInt != 0) {
            if (methodInt == 2) {
                // zzagj.zza receives zzahx.STRING and zzahx.BYTES, each followed by a value, with
                // zzaek.zza after BYTES; its result is the third entry handed to zzE.
                Object[] objects = {"",
                        "",
                        zzagj.zza(zzahx.STRING, "", zzahx.BYTES, zzaek.zza),
                        ""};
                return zzE(DEFAULT_INSTANCE, "", objects);
            } else if (methodInt == 3) {
                return new ModelInfo3();
            } else {
                if (methodInt == 4) {
                    return new ModelInfoBuilder3(null);
                }
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(ModelInfo3.class);
            }
        } else {
            return null;
        }
    }
}
