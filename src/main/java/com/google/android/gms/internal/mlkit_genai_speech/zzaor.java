/*
 * Defines a value type with an int, a boolean and a nested zzajm field, all left at Java defaults
 * by its empty constructor. The static zzf built at class load backs zzb's method 6 answer and
 * each zzaoq builder.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaor extends zzafm implements zzagq {
    static final zzaor zzf;
    private zzajm zzd;
    private int zzb;
    private boolean zze;

    static {
        zzf = new zzaor();
        zzafm.zzD(zzaor.class, zzf);
    }

    private zzaor() {
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zzf, "", new Object[]{"", "", ""});
            case 3:
                return new zzaor();
            case 4:
                return new zzaoq(null);
            case 5:
                return zzf;
            case 6:
                return zzB(zzaor.class);
            default:
                return null;
        }
    }
}
