/*
 * Defines a value type with string, long, float, int and nested fields. One static instance, zzm,
 * is registered at class load and returned by zzb for method 6.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanz extends zzafj implements zzagq {
    static final zzanz zzm;
    private int zzd;
    private String zzh;
    private long zzg;
    private int zzj;
    private zzasa zzi;
    private float zzf;
    private zzaje zze;
    private byte zzl;
    private int zzk;

    static {
        zzm = new zzanz();
        zzafm.zzD(zzanz.class, zzm);
    }

    private zzanz() {
        this.zzl = (byte) 2;
        this.zzh = "";
    }

    @Override
    protected final Object zzb(int method, Object obj, Object obj2) {
        switch (method - 1) {
            case 0:
                return Byte.valueOf(this.zzl);
            case 2:
                return zzE(zzm, "", new Object[]{"", "", "", "", "", "", "", zzany.zza, ""});
            case 3:
                return new zzanz();
            case 4:
                return new zzanx(null);
            case 5:
                return zzm;
            case 6:
                return zzB(zzanz.class);
            default:
                // Every method value other than 1 and 3 to 7 lands here: a null obj stores 0,
                // anything else stores 1, and case 0 returns that byte. For example, zzb(2, null,
                // null) stores 0, while a fresh instance still reports 2.
                this.zzl = obj == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }
}
