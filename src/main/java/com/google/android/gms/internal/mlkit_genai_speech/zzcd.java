/*
 * Message whose zze slot holds a boxed Boolean tagged by the case number zzd, built by the zzcc
 * builder from zza. The default instance zzg backs both that builder and the runtime's
 * default-instance request.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcd extends zzafm implements zzagq {
    static final zzcd zzg;
    private int zzb;
    private Object zze;
    private int zzf;
    /**
     * Case number for zze: 0 until zzc runs, then 1.
     */
    private int zzd = 0;

    static {
        zzg = new zzcd();
        zzafm.zzD(zzcd.class, zzg);
    }
    private zzcd() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            return zzafm.zzE(zzcd.zzg, "", new Object[]{"", "", "", ""});
        }
        if (i == 3) {
            return new zzcd();
        }
        if (i == 4) {
            return new zzcc(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzcd.class);
            }
            return null;
        }
        return zzcd.zzg;
    }

    /**
     * Casts zzy()'s result on the default instance to zzcc, the builder type that code 5 creates.
     */
    public static zzcc zza() {
        return (zzcc) zzcd.zzg.zzy();
    }

    /**
     * Setting the case together with the value keeps the tag and the slot in step; repeated calls
     * overwrite the Boolean.
     */
    final void zzc(boolean value) {
        zzd = 1;
        this.zze = Boolean.valueOf(value);
    }
}
