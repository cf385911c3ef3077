/*
 * Defines a value type with one field from the inherited zzK, which zzb case 2 passes to zzE
 * alongside the zzamw class. The static instance zzd is registered at class load.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoz extends zzafm implements zzagq {
    static final zzaoz zzd;
    private zzafw zzb;

    static {
        zzd = new zzaoz();
        zzafm.zzD(zzaoz.class, zzd);
    }

    private zzaoz() {
        this.zzb = zzK();
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zzd, "", new Object[]{"", zzamw.class});
            case 3:
                return new zzaoz();
            case 4:
                return new zzaoy(null);
            case 5:
                return zzd;
            case 6:
                return zzB(zzaoz.class);
            default:
                return null;
        }
    }

    /**
     * Returns the same zzd object that zzb returns for method 6, with no new instance created.
     */
    public static zzaoz zzc() {
        return zzd;
    }
}
