package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanc extends zzafm implements zzagq {
    static final zzanc zzf;
    private int zzb;
    private float zzd;
    private float zze;

    private zzanc() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        // Code 7 reaches zzafm.zzB with this class. Codes 0, 1, 2, and 8 or more fall through to
        // null; code 0, for example, gives selector -1.
        int selector = method - 1;
        if (selector != 2) {
            if (selector != 3) {
                if (selector != 4) {
                    if (selector != 5) {
                        if (selector != 6) {
                            return null;
                        }
                        return zzafm.zzB(zzanc.class);
                    }
                    return zzf;
                }
                return new zzanb(null);
            }
            return new zzanc();
        }
        Object[] objects = {"", "", ""};
        return zzE(zzf, "", objects);
    }

    static {
        zzanc instance = new zzanc();
        zzf = instance;
        zzafm.zzD(zzanc.class, instance);
    }
}
