/*
 * Defines a value type with nested zzaqc, zzaqj and zzalu fields, an int and two fields from the
 * inherited zzK. zzb case 2 hands zzE the static instance zzk together with the zzaob class.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaov extends zzafj implements zzagq {
    static final zzaov zzk;
    private zzaqc zzg;
    private zzaqj zzh;
    private zzalu zzi;
    private zzafw zze;
    private byte zzj;
    private int zzd;
    private zzafw zzf;

    static {
        zzk = new zzaov();
        zzafm.zzD(zzaov.class, zzk);
    }

    private zzaov() {
        this.zzj = (byte) 2;
        this.zze = zzK();
        this.zzf = zzK();
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.zzj);
            case 2:
                return zzE(zzk, "", new Object[]{"", "", "", "", "", zzaob.class, ""});
            case 3:
                return new zzaov();
            case 4:
                return new zzaou(null);
            case 5:
                return zzk;
            case 6:
                return zzB(zzaov.class);
            default:
                // Unmatched method values set zzj to 0 for a null obj and to 1 otherwise. Case 0
                // then returns that value instead of the initial 2.
                this.zzj = obj == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
