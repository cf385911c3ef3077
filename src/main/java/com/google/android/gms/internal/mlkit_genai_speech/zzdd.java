/*
 * Message with a string, two zzafw lists and a zzaft field; zza and zzc expose the two lists as
 * List<String> and List<zzdm>, and zzd returns the shared default.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

import java.util.List;

public final class zzdd extends zzafm implements zzagq {
    static final zzdd zzh;
    private String zzd = "";
    private zzafw zze;
    private int zzb;
    private zzaft zzf;
    private zzafw zzg;

    static {
        zzh = new zzdd();
        zzafm.zzD(zzdd.class, zzh);
    }
    private zzdd() {
        // Every instance, the default one included, gets its list fields from zzK and zzJ in the
        // constructor.
        zze = zzK();
        zzf = zzJ();
        zzg = zzK();
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // zzdm.class in the array is the element type that zzc exposes.
            return zzafm.zzE(zzdd.zzh, "", new Object[]{"", "", "", "", "", zzdm.class});
        }
        if (i == 3) {
            return new zzdd();
        }
        if (i == 4) {
            return new zzdc(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzdd.class);
            }
            return null;
        }
        return zzdd.zzh;
    }

    public static zzdd zzd() {
        return zzh;
    }

    /**
     * Returns the field object itself, so callers see the same list the message holds.
     */
    public final List<String> zza() {
        return zze;
    }

    /**
     * Like zza, hands out the field itself rather than a separate list.
     */
    public final List<zzdm> zzc() {
        return zzg;
    }
}
