/*
 * Defines a value type with five zzaje fields, a zzank, four ints, a float and a long, all left
 * null or zero by the empty constructor. The static instance zzo is registered at class load.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzapd extends zzafm implements zzagq {
    static final zzapd zzo;
    private zzaje zzd;
    private zzaje zze;
    private int zzf;
    private int zzb;
    private int zzg;
    private int zzh;
    private float zzi;
    private zzaje zzj;
    private zzaje zzk;
    private long zzl;
    private zzank zzm;
    private zzaje zzn;

    static {
        zzo = new zzapd();
        zzafm.zzD(zzapd.class, zzo);
    }

    private zzapd() {
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 2:
                // The array passed to zzE here holds twelve entries and no class or zza reference,
                // unlike the arrays in zzaob and zzaoj.
                return zzE(zzo, "", new Object[]{"", "", "", "", "", "", "", "", "", "", "", ""});
            case 3:
                return new zzapd();
            case 4:
                return new zzapc(null);
            case 5:
                return zzo;
            case 6:
                return zzB(zzapd.class);
            default:
                return null;
        }
    }
}
