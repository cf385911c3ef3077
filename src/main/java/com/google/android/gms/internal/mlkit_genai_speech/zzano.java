package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzano extends zzafm implements zzagq {
    static final zzano zzl;
    private int zzb;
    private boolean zzd;
    private int zze;
    private long zzg;
    private long zzh;
    private int zzi;
    private boolean zzk;
    private zzagk zzj = zzagk.zza();
    private zzafu zzf = zzH();

    private zzano() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        int selector = method - 1;
        if (selector != 2) {
            if (selector != 3) {
                if (selector != 4) {
                    if (selector != 5) {
                        if (selector != 6) {
                            return null;
                        }
                        return zzafm.zzB(zzano.class);
                    }
                    return zzl;
                }
                return new zzann(null);
            }
            return new zzano();
        }
        // The zzagj.zza entry pairs the UINT64 kind with 0L and the FLOAT kind with 0.0f. It is
        // created anew on each method-3 call.
        Object[] objects = {"", "", "", "", "", "", "", "", zzagj.zza(zzahx.UINT64, 0L, zzahx.FLOAT, 0.0f), ""};
        return zzE(zzl, "", objects);
    }

    static {
        zzano instance = new zzano();
        zzl = instance;
        zzafm.zzD(zzano.class, instance);
    }
}
