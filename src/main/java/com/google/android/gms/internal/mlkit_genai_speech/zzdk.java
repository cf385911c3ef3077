/*
 * Holds three strings plus an int, with a shared default instance zzg built in the static
 * initializer; zzc hands out that default, which zzdt.zzd falls back to when its case is not 2,
 * zza reads the second string, and op 5 of zzb creates a zzdj seeded with zzg.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdk extends zzafm implements zzagq {
    static final zzdk zzg;
    private int zzb;
    private String zzd;
    private String zze;
    private String zzf;

    private zzdk() {
        this.zzd = "";
        this.zze = "";
        this.zzf = "";
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", "", ""};
                return zzE(zzg, "", objects);
            }
            case 3: {
                return new zzdk();
            }
            case 4: {
                return new zzdj((byte[]) null);
            }
            case 5: {
                return zzg;
            }
            case 6: {
                return zzdk.zzB(zzdk.class);
            }
        }
    }

    public static zzdk zzc() {
        return zzg;
    }

    /**
     * Returns zze, the second string field declared, not zzd; on the default instance it is the
     * value the constructor set.
     */
    public final String zza() {
        return this.zze;
    }

    static {
        zzdk.zzD(zzdk.class, zzg = new zzdk());
    }
}
