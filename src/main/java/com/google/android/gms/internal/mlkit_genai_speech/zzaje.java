/*
 * Defines a final type holding a zzajh reference, a long, two ints and a zzaek value. zzb returns
 * the shared zzi, new instances, or a zzE result whose array lists zzajd.zza at index 5.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaje extends zzafm implements zzagq {
    static final zzaje zzi = new zzaje();
    private int zzb;
    private zzajh zze;
    private long zzf;
    private int zzg;
    private int zzh;
    /**
     * Each instance starts with the static zzaek.zza rather than null.
     */
    private zzaek zzd = zzaek.zza;

    static {
        zzafm.zzD(zzaje.class, zzi);
    }

    private zzaje() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                return zzE(zzi, "", new Object[]{"", "", "", "", "", zzajd.zza, ""});
            case 4:
                return new zzaje();
            case 5:
                return new zzajc(null);
            case 6:
                return zzi;
            case 7:
                return zzafm.zzB(zzaje.class);
            default:
                return null;
        }
    }
}
