/*
 * Defines a value type with an untyped zzd and an int zzb that the constructor sets to 0. Its
 * static instance zze is registered at class load, and zzb dispatches on method minus one,
 * returning null for unmatched values.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaot extends zzafm implements zzagq {
    static final zzaot zze;
    private Object zzd;
    private int zzb;

    static {
        zze = new zzaot();
        zzafm.zzD(zzaot.class, zze);
    }

    private zzaot() {
        this.zzb = 0;
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zze, "", new Object[]{"", ""});
            case 3:
                return new zzaot();
            case 4:
                return new zzaos(null);
            case 5:
                return zze;
            case 6:
                return zzB(zzaot.class);
            default:
                return null;
        }
    }
}
