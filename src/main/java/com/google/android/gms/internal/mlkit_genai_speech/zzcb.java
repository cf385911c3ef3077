/*
 * Holds one value that is either a zzby or a zzca, kept in the shared Object slot zzd and told
 * apart by the case number zzb, 1 for zzby and 2 for zzca. The typed getters check the case before
 * casting and fall back to each type's default otherwise.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcb extends zzafm implements zzagq {
    static final zzcb zze;
    private Object zzd;
    /**
     * Starts at 0, meaning neither type is set; on the default instance zze, zza returns
     * zzby.zzc() and zzd returns zzca's default.
     */
    private int zzb = 0;

    static {
        zze = new zzcb();
        zzafm.zzD(zzcb.class, zze);
    }
    private zzcb() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // The array names zzby and zzca, the two types the slot zzd is read as.
            return zzafm.zzE(zzcb.zze, "", new Object[]{"", "", zzby.class, zzca.class});
        }
        if (i == 3) {
            return new zzcb();
        }
        if (i == 4) {
            return new zzbu(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzcb.class);
            }
            return null;
        }
        return zzcb.zze;
    }

    public final zzby zza() {
        if (zzb == 1) return (zzby) zzd;
        return zzby.zzc();
    }

    public final zzca zzd() {
        if (zzb == 2) return (zzca) zzd;
        return zzca.zzd();
    }

    public static zzcb zze() {
        return zze;
    }

    /**
     * True only for case 2, so it tells whether zzd() returns the stored zzca rather than the
     * default.
     */
    public final boolean zzc() {
        return zzb == 2;
    }
}
