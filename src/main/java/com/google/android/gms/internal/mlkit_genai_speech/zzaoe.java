/*
 * Defines a value type with two strings, two ints and an untyped zze, with one static instance
 * registered through zzafm.zzD. Unlike the zzafj-based types beside it, it keeps no byte flag, so
 * zzb's default case only returns null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoe extends zzafm implements zzagq {
    static final zzaoe zzh;
    private String zzf;
    private Object zze;
    private int zzb;
    private String zzg;
    private int zzd;

    static {
        zzh = new zzaoe();
        zzafm.zzD(zzaoe.class, zzh);
    }

    private zzaoe() {
        // Both String fields start as "", so neither is null on a fresh instance; zze stays null.
        this.zzd = 0;
        this.zzf = "";
        this.zzg = "";
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zzh, "", new Object[]{"", "", "", zzaod.zza, zzaod.zza, "", ""});
            case 3:
                return new zzaoe();
            case 4:
                return new zzaoc(null);
            case 5:
                return zzh;
            case 6:
                return zzB(zzaoe.class);
            default:
                return null;
        }
    }
}
