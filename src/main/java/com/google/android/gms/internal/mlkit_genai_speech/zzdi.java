/*
 * Keeps three ints, a string and a zzafw field, and serves the inherited zzb dispatch: op 3 passes
 * the default instance zzi and an array also carrying zzdf.zza, zzdh.zza and zzdg.zza to zzE, op 4
 * builds a new zzdi, op 5 a zzde, op 6 returns zzi and op 7 defers to zzB.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdi extends zzafm implements zzagq {
    static final zzdi zzi;
    private int zzb;
    private int zze;
    private int zzg;
    private int zzh;
    private String zzd;
    private zzafw zzf;

    private zzdi() {
        this.zzd = "";
        this.zzf = zzK();
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        // The switch is on op - 1, so case 2 answers op 3 and case 6 answers op 7; any op without
        // a case returns null.
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", "", zzdf.zza, "", "", zzdh.zza, "", zzdg.zza};
                return zzE(zzi,
                        "",
                        objects);
            }
            case 3: {
                return new zzdi();
            }
            case 4: {
                return new zzde((byte[]) null);
            }
            case 5: {
                return zzi;
            }
            case 6: {
                return zzdi.zzB(zzdi.class);
            }
        }
    }

    static {
        zzdi.zzD(zzdi.class, zzi = new zzdi());
    }
}
