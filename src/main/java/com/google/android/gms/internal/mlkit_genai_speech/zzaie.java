/*
 * Defines a final type built only by its private constructor. Its instances are the shared zzn
 * made at class load and a fresh instance each time zzb gets code 4. zzb maps integer codes to
 * results, and codes it does not list yield null.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaie extends zzafm implements zzagq {
    static final zzaie zzn = new zzaie();
    private int zzb;
    private Object zze;
    private long zzf;
    private boolean zzi;
    private zzaic zzj;
    private boolean zzl;
    private int zzd = 0;
    private boolean zzg = true;
    private String zzh = "";
    private zzafw zzk = zzK();
    private int zzm = -1;

    static {
        // Static initializers run in textual order, so zzn is already set when zzD receives it.
        zzafm.zzD(zzaie.class, zzn);
    }

    private zzaie() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 3:
                return zzE(zzn, "", new Object[]{"", "", "", "", "", "", "", "", "", "", ""});
            case 4:
                return new zzaie();
            case 5:
                return new zzaid(null);
            case 6:
                return zzn;
            case 7:
                return zzafm.zzB(zzaie.class);
            default:
                return null;
        }
    }
}
