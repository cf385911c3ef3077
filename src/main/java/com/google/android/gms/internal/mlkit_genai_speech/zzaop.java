/*
 * Defines a value type with an int and a float. Its static instance zze, registered at class load,
 * is what zzb returns for method 6 and what each zzaoo builder starts from; unmatched method
 * values return null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaop extends zzafm implements zzagq {
    static final zzaop zze;
    private int zzb;
    private float zzd;

    static {
        zze = new zzaop();
        zzafm.zzD(zzaop.class, zze);
    }

    private zzaop() {
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zze, "", new Object[]{"", ""});
            case 3:
                return new zzaop();
            case 4:
                return new zzaoo(null);
            case 5:
                return zze;
            case 6:
                return zzB(zzaop.class);
            default:
                return null;
        }
    }
}
