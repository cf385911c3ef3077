/*
 * Message with no fields; zzb returns, by code, the zzE result, a fresh instance, a zzcl builder,
 * the shared default zzb or the zzB result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcm extends zzafm implements zzagq {
    static final zzcm zzb;

    static {
        zzb = new zzcm();
        zzafm.zzD(zzcm.class, zzb);
    }
    private zzcm() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // Passes null instead of a descriptor array, as the class declares no fields.
            return zzafm.zzE(zzcm.zzb, "", null);
        }
        if (i == 3) {
            return new zzcm();
        }
        if (i == 4) {
            return new zzcl(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzcm.class);
            }
            return null;
        }
        return zzcm.zzb;
    }
}
