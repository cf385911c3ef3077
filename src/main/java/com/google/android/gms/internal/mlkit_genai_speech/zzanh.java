package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanh extends zzafm implements zzagq {
    static final zzanh zzg;
    private int zzb;
    private zzapo zze;
    private byte zzf = 2;
    private String zzd = "";

    private zzanh() {}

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
                                // Reached by method 2 and by codes outside 1 to 7. Null input
                                // stores 0 and anything else stores 1. Until then, method 1
                                // returns the starting value 2.
                                this.zzf = input == null ? (byte) 0 : (byte) 1;
                                return null;
                            }
                            return zzafm.zzB(zzanh.class);
                        }
                        return zzg;
                    }
                    return new zzang(null);
                }
                return new zzanh();
            }
            Object[] objects = {"", "", ""};
            return zzE(zzg, "", objects);
        }
        return Byte.valueOf(this.zzf);
    }

    static {
        zzanh instance = new zzanh();
        zzg = instance;
        zzafm.zzD(zzanh.class, instance);
    }
}
