/*
 * Stores int fields whose raw values are mapped for callers: zzd passes the field zzd through
 * zzdr.zza and zze passes the field zze through zzdp.zza, each turning a 0 result into 1; zza
 * returns the default instance zzg, which zzdt.zza falls back on.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzds extends zzafm implements zzagq {
    static final zzds zzg;
    private int zzb;
    private int zze;
    private int zzf;
    private int zzd;

    private zzds() {
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", zzdq.zza, "", zzdo.zza, ""};
                return zzE(zzg, "", objects);
            }
            case 3: {
                return new zzds();
            }
            case 4: {
                return new zzdn((byte[]) null);
            }
            case 5: {
                return zzg;
            }
            case 6: {
                return zzds.zzB(zzds.class);
            }
        }
    }

    public static zzds zza() {
        return zzg;
    }

    public final int zzd() {
        // Example: if zzdr.zza gives 0 for the stored value the caller sees 1, while a result of 3
        // comes back unchanged as 3, so this method never returns 0.
        int n = zzdr.zza(this.zzd);
        if (n == 0) {
            n = 1;
        }
        return n;
    }

    public final int zze() {
        int n = zzdp.zza(this.zze);
        if (n == 0) {
            n = 1;
        }
        return n;
    }

    static {
        zzds.zzD(zzds.class, zzg = new zzds());
    }
}
