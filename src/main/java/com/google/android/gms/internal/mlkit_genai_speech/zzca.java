/*
 * Holds two int and two long fields, exposes only the longs through zza and zzc, and offers the
 * shared default instance through zzd. zzb answers the runtime's numbered operations by returning
 * the schema, a new instance, a zzbz builder or the default.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzca extends zzafm implements zzagq {
    static final zzca zzg;
    private int zzb;
    private int zzd;
    private long zze;
    private long zzf;

    static {
        zzg = new zzca();
        zzafm.zzD(zzca.class, zzg);
    }
    private zzca() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        // Codes are shifted down by one, so code 3 calls zzE, 4 gives a new instance, 5 a zzbz
        // builder, 6 the default instance and 7 the zzB result; any other code yields null.
        final int i = methodToInvoke - 1;
        if (i == 2) {
            return zzca.zzE(zzca.zzg, "", new Object[]{"", "", "", ""});
        }
        if (i == 3) {
            return new zzca();
        }
        if (i == 4) {
            return new zzbz(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzca.class);
            }
            return null;
        }
        return zzca.zzg;
    }

    public static zzca zzd() {
        return zzg;
    }

    /**
     * On the default instance from zzd both long getters return 0, since no code here assigns the
     * fields.
     */
    public final long zza() {
        return zze;
    }

    public final long zzc() {
        return zzf;
    }

}
