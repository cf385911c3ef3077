/*
 * Defines a final type holding a string zzd, empty by default, and an int zzb. zzb hands out the
 * shared zze, fresh instances, or other results keyed by integer code.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzait extends zzafm implements zzagq {
    static final zzait zze = new zzait();
    private int zzb;
    private String zzd = "";

    static {
        // Static initializers run in order, so zze is set before zzD reads it.
        zzafm.zzD(zzait.class, zze);
    }

    private zzait() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                return zzE(zze, "", new Object[]{"", ""});
            case 4:
                return new zzait();
            case 5:
                return new zzais(null);
            case 6:
                return zze;
            case 7:
                return zzafm.zzB(zzait.class);
            default:
                return null;
        }
    }
}
