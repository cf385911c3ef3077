/*
 * Defines a value type with four ints and two fields from the inherited zzK. zzb case 2 hands zzE
 * the static instance zzk together with the zzaol class and the zza values of zzaoi, zzaog and
 * zzaof.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaoj extends zzafj implements zzagq {
    static final zzaoj zzk;
    private int zzf;
    private zzafw zzg;
    private int zzd;
    private byte zzj;
    private int zzh;
    private zzafw zze;
    private int zzi;

    static {
        zzk = new zzaoj();
        zzafm.zzD(zzaoj.class, zzk);
    }

    private zzaoj() {
        this.zzj = (byte) 2;
        this.zze = zzK();
        this.zzg = zzK();
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.zzj);
            case 2:
                return zzE(zzk, "", new Object[]{"", "", zzaol.class, "", zzaoi.zza, "", zzaog.zza, "", "", zzaof.zza});
            case 3:
                return new zzaoj();
            case 4:
                return new zzaoh(null);
            case 5:
                return zzk;
            case 6:
                return zzB(zzaoj.class);
            default:
                // Unmatched method values land here: a null obj stores 0 and any other obj stores
                // 1. Case 0 then returns that value in place of the constructor's 2.
                this.zzj = obj == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
