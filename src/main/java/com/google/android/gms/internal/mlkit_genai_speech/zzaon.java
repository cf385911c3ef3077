/*
 * Defines a value type with an int and two longs, whose single static instance zzf is registered
 * at class load. zzb maps method values 3 to 7 to, in order, zzE's result, a new instance, a zzaom
 * builder, zzf and zzB's result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaon extends zzafm implements zzagq {
    static final zzaon zzf;
    private int zzb;
    private long zzd;
    private long zze;

    static {
        zzf = new zzaon();
        zzafm.zzD(zzaon.class, zzf);
    }

    private zzaon() {
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                return zzE(zzf, "", new Object[]{"", "", ""});
            case 3:
                return new zzaon();
            case 4:
                return new zzaom(null);
            case 5:
                return zzf;
            case 6:
                return zzB(zzaon.class);
            default:
                return null;
        }
    }
}
