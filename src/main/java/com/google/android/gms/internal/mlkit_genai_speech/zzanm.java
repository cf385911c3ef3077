package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanm extends zzafj implements zzagq {
    static final zzanm zzy;
    private int zzd;
    private float zzg;
    private float zzh;
    private float zzi;
    private zzaje zzj;
    private zzans zzk;
    private zzaqc zzl;
    private int zzm;
    private zzaqj zzn;
    private float zzo;
    private float zzp;
    private zzanc zzq;
    private int zzr;
    private zzalu zzt;
    private long zzu;
    private long zzv;
    private zzalp zzw;
    /**
     * Starts at 2. The fallback branch of zzb overwrites it with 0 or 1, and method 1 returns
     * whichever value is current.
     */
    private byte zzx = 2;
    /**
     * These three lists start from zzK(), so none is null on a new or default instance.
     */
    private zzafw zze = zzK();
    private zzafw zzf = zzK();
    private zzafw zzs = zzK();

    private zzanm() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        int selector = method - 1;
        if (selector != 0) {
            if (selector != 2) {
                if (selector != 3) {
                    if (selector != 4) {
                        if (selector != 5) {
                            if (selector != 6) {
                                this.zzx = input == null ? (byte) 0 : (byte) 1;
                                return null;
                            }
                            return zzafm.zzB(zzanm.class);
                        }
                        return zzy;
                    }
                    return new zzanl(null);
                }
                return new zzanm();
            }
            // The array mixes entries with zzaji.zza, zzaob.class, zzapn.zza and zzaql.class, and
            // it is rebuilt on each method-3 call.
            Object[] objects = {"", "", "", "", "", "", "", zzaji.zza, "", "", "", "",
                    zzaob.class, "", "", "", "", zzapn.zza, "", "", "", zzaql.class, "", ""};
            return zzE(zzy, "", objects);
        }
        return Byte.valueOf(this.zzx);
    }

    static {
        zzanm instance = new zzanm();
        zzy = instance;
        zzafm.zzD(zzanm.class, instance);
    }
}
