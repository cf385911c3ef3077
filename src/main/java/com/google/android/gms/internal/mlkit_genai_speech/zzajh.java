/*
 * Defines a final type with three ints and zzd. zzb returns the shared zzg, fresh instances, or a
 * zzE result whose array carries zzajg.zza at index 2.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajh extends zzafm implements zzagq {
    static final zzajh zzg = new zzajh();
    private int zzb;
    private int zze;
    private int zzf;
    /**
     * zzd defaults to 1, not 0, so a new instance from code 4 starts with 1.
     */
    private int zzd = 1;

    static {
        zzafm.zzD(zzajh.class, zzg);
    }

    private zzajh() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                return zzE(zzg, "", new Object[]{"", "", zzajg.zza, "", ""});
            case 4:
                return new zzajh();
            case 5:
                return new zzajf(null);
            case 6:
                return zzg;
            case 7:
                return zzafm.zzB(zzajh.class);
            default:
                return null;
        }
    }
}
