/*
 * Message holding a zzai, an int and a nested zzct, answering only the runtime's operation codes;
 * its builder is zzcr.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcu extends zzafm implements zzagq {
    static final zzcu zzf;
    private zzai zzd;
    private int zzb;
    private zzct zze;

    static {
        zzf = new zzcu();
        zzafm.zzD(zzcu.class, zzf);
    }
    private zzcu() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // Three entries in the descriptor array, none of them class references.
            return zzafm.zzE(zzcu.zzf, "", new Object[]{"", "", ""});
        }
        if (i == 3) {
            return new zzcu();
        }
        if (i == 4) {
            return new zzcr(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzcu.class);
            }
            return null;
        }
        return zzcu.zzf;
    }
}
