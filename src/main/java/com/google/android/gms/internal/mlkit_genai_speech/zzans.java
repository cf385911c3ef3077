package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzans extends zzafm implements zzagq {
    static final zzans zzj;
    private int zzb;
    private zzanq zzd;
    private zzapd zze;
    private zzaqc zzf;
    private zzanu zzg;
    private int zzh;
    private zzafu zzi = zzH();

    private zzans() {}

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
                        return zzafm.zzB(zzans.class);
                    }
                    return zzj;
                }
                return new zzanr(null);
            }
            return new zzans();
        }
        // The last entry, zzaky.zza, is the only element of this array that is not a string.
        Object[] objects = {"", "", "", "", "", "", "", zzaky.zza};
        return zzE(zzj, "", objects);
    }

    static {
        zzans instance = new zzans();
        zzj = instance;
        zzafm.zzD(zzans.class, instance);
    }
}
