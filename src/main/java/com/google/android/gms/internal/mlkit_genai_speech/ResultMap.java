/*
 * Holds one zzagk field, entries_, started from zzagk.zza(); zzb hands zzE a zzagj.zza result
 * built from zzahx.STRING and zzahx.MESSAGE, with ResultPayload's default instance after MESSAGE.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class ResultMap extends zzafm implements zzagq {
    static final ResultMap DEFAULT_INSTANCE = new ResultMap();
    private zzagk entries_;

    static {
        zzafm.zzD(ResultMap.class, DEFAULT_INSTANCE);
    }

    private ResultMap() {
        this.entries_ = zzagk.zza();
    }

    @Override
    protected final Object zzb(int method, Object arg1, Object arg2) {
        int methodInt = method - 1;
        // Each methodInt matches at most one branch, so the order of tests does not change
        // results; methodInt 0, 1 and values above 6 return null.
        if (methodInt != 2) {
            if (methodInt == 3) {
                return new ResultMap();
            } else if (methodInt != 4) {
                if (methodInt == 5) {
                    return DEFAULT_INSTANCE;
                }
                if (methodInt != 6) {
                    return null;
                }
                return zzafm.zzB(ResultMap.class);
            } else {
                return new ResultMapBuilder(null);
            }
        } else {
            // Calling ResultPayload.getDefaultInstance() initializes ResultPayload first if
            // needed, so its DEFAULT_INSTANCE is set before zzagj.zza receives it.
            return zzE(DEFAULT_INSTANCE, "", new Object[] {"",
                    zzagj.zza(zzahx.STRING, "", zzahx.MESSAGE, ResultPayload.getDefaultInstance())});
        }
    }
}
