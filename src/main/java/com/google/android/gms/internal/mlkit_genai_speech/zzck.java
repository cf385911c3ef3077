/*
 * Message with no fields; zzb returns, by code, the zzE result, a fresh instance, a zzcj builder,
 * the shared default zzb or the zzB result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzck extends zzafm implements zzagq {
    static final zzck zzb;

    static {
        zzb = new zzck();
        zzafm.zzD(zzck.class, zzb);
    }
    private zzck() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // Passes null instead of a descriptor array, as the class declares no fields.
            return zzafm.zzE(zzck.zzb, "", null);
        }
        if (i == 3) {
            return new zzck();
        }
        if (i == 4) {
            return new zzcj(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzck.class);
            }
            return null;
        }
        return zzck.zzb;
    }
}
