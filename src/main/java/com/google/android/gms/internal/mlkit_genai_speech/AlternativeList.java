/*
 * Holds a list field, alternatives_, started from zzK() in the constructor; its zzb override hands
 * back zzE's result for the default instance, a new instance, an AlternativeListBuilder, the
 * shared default or zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class AlternativeList extends zzafm implements zzagq {
    static final AlternativeList DEFAULT_INSTANCE = new AlternativeList();
    private zzafw alternatives_;

    static {
        zzafm.zzD(AlternativeList.class, DEFAULT_INSTANCE);
    }

    private AlternativeList() {
        this.alternatives_ = zzK();
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        if (methodInt == 2) {
            return zzE(DEFAULT_INSTANCE, "", new Object[]{"", WordTiming.class});
        }
        if (methodInt == 3) {
            return new AlternativeList();
        } else if (methodInt == 4) {
            return new AlternativeListBuilder(null);
        } else {
            if (methodInt == 5) {
                return DEFAULT_INSTANCE;
            }
            if (methodInt != 6) {
                return null;
            }
            return zzafm.zzB(AlternativeList.class);
        }
    }
}
