/*
 * Defines a final type with two ints, a flag, two strings and a byte zzi. zzb returns the shared
 * zzj or fresh instances, builds a zzE result, or reads and sets zzi.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaiz extends zzafj implements zzagq {
    static final zzaiz zzj = new zzaiz();
    private int zzd;
    private int zze;
    private boolean zzf;
    /**
     * zzi starts at 2; zzb's default branch sets it to 0 for a null arg0 and to 1 otherwise, and
     * code 1 returns its current value.
     */
    private byte zzi = 2;
    private String zzg = "";
    private String zzh = "";

    static {
        zzafm.zzD(zzaiz.class, zzj);
    }

    private zzaiz() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 1:
                return zzi;
            case 3:
                return zzE(zzj, "", new Object[]{"", "", "", "", ""});
            case 4:
                return new zzaiz();
            case 5:
                return new zzaiy(null);
            case 6:
                return zzj;
            case 7:
                return zzafm.zzB(zzaiz.class);
            default:
                zzi = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
