/*
 * Defines a final type with three strings, each defaulting to empty, and an int zzb. zzb returns
 * the shared zzg, fresh instances, or a zzE result for code 3.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajs extends zzafm implements zzagq {
    static final zzajs zzg = new zzajs();
    private int zzb;
    private String zzd = "";
    private String zze = "";
    private String zzf = "";

    static {
        // Runs after zzg is assigned, because static initializers execute in textual order.
        zzafm.zzD(zzajs.class, zzg);
    }

    private zzajs() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                return zzE(zzg, "", new Object[]{"", "", "", ""});
            case 4:
                return new zzajs();
            case 5:
                return new zzajr(null);
            case 6:
                return zzg;
            case 7:
                return zzafm.zzB(zzajs.class);
            default:
                return null;
        }
    }
}
