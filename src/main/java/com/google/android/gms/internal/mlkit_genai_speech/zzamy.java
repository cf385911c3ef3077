package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzamy extends zzafm implements zzagq {
    static final zzamy zzh;
    private int zzb;
    private zzalj zze;
    private zzapb zzf;
    private zzamj zzg;
    /**
     * Set from zzK() at construction, so a new or default instance has a non-null list.
     */
    private zzafw zzd = zzK();

    private zzamy() {}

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
                        return zzafm.zzB(zzamy.class);
                    }
                    return zzh;
                }
                return new zzamx(null);
            }
            return new zzamy();
        }
        Object[] objects = {"", "", zzapl.class, "", "", ""};
        return zzE(zzh, "", objects);
    }

    static {
        zzamy instance = new zzamy();
        zzh = instance;
        zzafm.zzD(zzamy.class, instance);
    }
}
