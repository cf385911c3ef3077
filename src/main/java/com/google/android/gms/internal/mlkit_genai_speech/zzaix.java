/*
 * Defines a final type holding ints, a flag and a zzK() result. zzb returns the shared zzg, fresh
 * instances, or a zzE result for code 3.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaix extends zzafm implements zzagq {
    static final zzaix zzg = new zzaix();
    private int zzb;
    private int zzd;
    private boolean zzf;
    private zzafw zze = zzK();

    static {
        zzafm.zzD(zzaix.class, zzg);
    }

    private zzaix() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                // The array names zzaiv.class at index 3, between string entries.
                return zzE(zzg, "", new Object[]{"", "", "", zzaiv.class, ""});
            case 4:
                return new zzaix();
            case 5:
                return new zzaiw(null);
            case 6:
                return zzg;
            case 7:
                return zzafm.zzB(zzaix.class);
            default:
                return null;
        }
    }
}
