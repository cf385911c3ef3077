package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzamw extends zzafm implements zzagq {
    static final zzamw zzh;
    private int zzb;
    private int zzd;
    private boolean zze;
    private float zzf;
    private float zzg;

    private zzamw() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        // With the shift by one, method 6 yields the shared zzh and method 5 yields a new zzamu
        // built on it.
        int selector = method - 1;
        if (selector != 2) {
            if (selector != 3) {
                if (selector != 4) {
                    if (selector != 5) {
                        if (selector != 6) {
                            return null;
                        }
                        return zzafm.zzB(zzamw.class);
                    }
                    return zzh;
                }
                return new zzamu(null);
            }
            return new zzamw();
        }
        Object[] objects = {"", "", zzamv.zza, "", "", ""};
        return zzE(zzh, "", objects);
    }

    static {
        zzamw instance = new zzamw();
        zzh = instance;
        zzafm.zzD(zzamw.class, instance);
    }
}
