package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzank extends zzafm implements zzagq {
    static final zzank zzf;
    private int zzb;
    private int zzd;
    private float zze;

    private zzank() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        // Method 5 maps to selector 4 and returns a new zzani; methods outside 3 to 7 return null.
        int selector = method - 1;
        if (selector != 2) {
            if (selector != 3) {
                if (selector != 4) {
                    if (selector != 5) {
                        if (selector != 6) {
                            return null;
                        }
                        return zzafm.zzB(zzank.class);
                    }
                    return zzf;
                }
                return new zzani(null);
            }
            return new zzank();
        }
        Object[] objects = {"", "", zzanj.zza, ""};
        return zzE(zzf, "", objects);
    }

    static {
        zzank instance = new zzank();
        zzf = instance;
        zzafm.zzD(zzank.class, instance);
    }
}
