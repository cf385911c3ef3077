/*
 * Defines a final type holding three separate zzK() results, one per field, and a shared default
 * zzf. zzb returns zzf, fresh instances, or a zzE result for code 3.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzajw extends zzafm implements zzagq {
    static final zzajw zzf = new zzajw();
    private zzafw zzb = zzK();
    private zzafw zzd = zzK();
    private zzafw zze = zzK();

    static {
        zzafm.zzD(zzajw.class, zzf);
    }

    private zzajw() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                // Each class reference follows one string entry: zzakf, zzajy and zzakq, in that
                // order.
                return zzE(zzf, "", new Object[]{"", zzakf.class, "", zzajy.class, "", zzakq.class});
            case 4:
                return new zzajw();
            case 5:
                return new zzajv(null);
            case 6:
                return zzf;
            case 7:
                return zzafm.zzB(zzajw.class);
            default:
                return null;
        }
    }
}
