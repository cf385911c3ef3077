/*
 * Message with two int fields that answers only the runtime's operation codes in zzb, using zzcs
 * as its builder.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzct extends zzafm implements zzagq {
    static final zzct zze;
    private int zzb;
    private int zzd;

    static {
        zze = new zzct();
        zzafm.zzD(zzct.class, zze);
    }
    private zzct() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // The descriptor array includes the value returned by zzaqy.zza() after its two other
            // entries.
            return zzafm.zzE(zzct.zze, "", new Object[]{"", "", zzaqy.zza()});
        }
        if (i == 3) {
            return new zzct();
        }
        if (i == 4) {
            return new zzcs(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzct.class);
            }
            return null;
        }
        return zzct.zze;
    }
}
