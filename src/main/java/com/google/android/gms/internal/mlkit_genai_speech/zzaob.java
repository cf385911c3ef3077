/*
 * Defines a value type holding two fields from the inherited zzK, a nested zzana, a long, a float,
 * an int and a boolean. zzb case 2 passes zzE the static instance zzm together with zzapn.zza and
 * the zzaql class.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzaob extends zzafj implements zzagq {
    static final zzaob zzm;
    private int zzd;
    private zzafw zze;
    private int zzi;
    private boolean zzh;
    private long zzf;
    private zzana zzg;
    private byte zzl;
    private float zzk;
    private zzafw zzj;

    static {
        zzm = new zzaob();
        zzafm.zzD(zzaob.class, zzm);
    }

    private zzaob() {
        this.zzl = (byte) 2;
        this.zze = zzK();
        this.zzj = zzK();
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.zzl);
            case 2:
                return zzE(zzm, "", new Object[]{"", "", "", "", "", "", zzapn.zza, "", "", zzaql.class});
            case 3:
                return new zzaob();
            case 4:
                return new zzaoa(null);
            case 5:
                return zzm;
            case 6:
                return zzB(zzaob.class);
            default:
                // Every other method value stores 0 for a null obj and 1 otherwise. Case 0 (method
                // 1) returns that byte, and before any such call it reads 2.
                this.zzl = obj == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
