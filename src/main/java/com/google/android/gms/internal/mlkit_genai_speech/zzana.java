package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzana extends zzafm implements zzagq {
    static final zzana zzf;
    private int zzb;
    private boolean zze;
    private String zzd = "";

    private zzana() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        // Method 4 gives selector 3 and a fresh zzana; method 8 gives selector 7 and returns null.
        int selector = method - 1;
        if (selector != 2) {
            if (selector != 3) {
                if (selector != 4) {
                    if (selector != 5) {
                        if (selector != 6) {
                            return null;
                        }
                        return zzafm.zzB(zzana.class);
                    }
                    return zzf;
                }
                return new zzamz(null);
            }
            return new zzana();
        }
        Object[] objects = {"", "", ""};
        return zzE(zzf, "", objects);
    }

    static {
        zzana instance = new zzana();
        zzf = instance;
        zzafm.zzD(zzana.class, instance);
    }
}
