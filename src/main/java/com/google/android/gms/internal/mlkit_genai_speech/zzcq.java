/*
 * Field-less message; zza returns its shared default, which callers can pass to zzci.zzb to set
 * case 2 of zzcv.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcq extends zzafm implements zzagq {
    static final zzcq zzb;

    static {
        zzb = new zzcq();
        zzafm.zzD(zzcq.class, zzb);
    }
    private zzcq() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // Passes null for the descriptor array since no fields are declared.
            return zzafm.zzE(zzcq.zzb, "", null);
        }
        if (i == 3) {
            return new zzcq();
        }
        if (i == 4) {
            return new zzcp(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzcq.class);
            }
            return null;
        }
        return zzcq.zzb;
    }

    public static zzcq zza() {
        return zzb;
    }
}
