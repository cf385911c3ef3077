/*
 * Defines a final type that references a zzaks and a zzajs and holds a long. zzb returns the
 * shared zzg, new instances, or a zzE result for code 3.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaju extends zzafm implements zzagq {
    static final zzaju zzg = new zzaju();
    private int zzb;
    /**
     * zzd and zze start null, unlike the string fields of zzajs, which default to empty.
     */
    private zzaks zzd;
    private zzajs zze;
    private long zzf;

    static {
        zzafm.zzD(zzaju.class, zzg);
    }

    private zzaju() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                return zzE(zzg, "", new Object[]{"", "", "", ""});
            case 4:
                return new zzaju();
            case 5:
                return new zzajt(null);
            case 6:
                return zzg;
            case 7:
                return zzafm.zzB(zzaju.class);
            default:
                return null;
        }
    }
}
