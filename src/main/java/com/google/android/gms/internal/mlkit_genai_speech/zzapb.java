/*
 * Defines a value type with a boolean and two ints left at Java defaults. The static instance zzf,
 * registered at class load, is what zzb returns for method 6 and what each zzapa builder starts
 * from.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzapb extends zzafm implements zzagq {
    static final zzapb zzf;
    private boolean zze;
    private int zzb;
    private int zzd;

    static {
        zzf = new zzapb();
        zzafm.zzD(zzapb.class, zzf);
    }

    private zzapb() {
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zzf, "", new Object[]{"", "", ""});
            case 3:
                return new zzapb();
            case 4:
                return new zzapa(null);
            case 5:
                return zzf;
            case 6:
                return zzB(zzapb.class);
            default:
                return null;
        }
    }
}
