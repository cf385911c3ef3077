/*
 * Defines a final type with an Object slot zze, an int zzd starting at 0, and a string zzf. zzb
 * returns the shared zzg, new instances, or a result built by zzE.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaiv extends zzafm implements zzagq {
    static final zzaiv zzg = new zzaiv();
    private int zzb;
    private Object zze;
    private int zzd = 0;
    private String zzf = "";

    static {
        zzafm.zzD(zzaiv.class, zzg);
    }

    private zzaiv() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                // zzaia.class appears twice, at indexes 4 and 5, after four string entries.
                return zzE(zzg, "", new Object[]{"", "", "", "", zzaia.class, zzaia.class});
            case 4:
                return new zzaiv();
            case 5:
                return new zzaiu(null);
            case 6:
                return zzg;
            case 7:
                return zzafm.zzB(zzaiv.class);
            default:
                return null;
        }
    }
}
