/*
 * Defines a value type with a boolean and an int, both left at Java defaults by the empty
 * constructor. One static instance, zze, is registered at class load and returned by zzb for
 * method 6; unmatched values return null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaox extends zzafm implements zzagq {
    static final zzaox zze;
    private boolean zzd;
    private int zzb;

    static {
        zze = new zzaox();
        zzafm.zzD(zzaox.class, zze);
    }

    private zzaox() {
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zze, "", new Object[]{"", ""});
            case 3:
                return new zzaox();
            case 4:
                return new zzaow(null);
            case 5:
                return zze;
            case 6:
                return zzB(zzaox.class);
            default:
                return null;
        }
    }
}
