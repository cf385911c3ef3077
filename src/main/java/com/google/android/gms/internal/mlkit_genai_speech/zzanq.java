package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanq extends zzafm implements zzagq {
    static final zzanq zzl;
    private int zzb;
    private float zzf;
    private boolean zzg;
    private zzasa zzh;
    private boolean zzi;
    private boolean zzk;
    private String zzd = "";
    private String zze = "";
    private String zzj = "";

    private zzanq() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        // Only methods 3 to 7 reach a branch. For example, method 6 becomes selector 5 and returns
        // zzl.
        int selector = method - 1;
        if (selector != 2) {
            if (selector != 3) {
                if (selector != 4) {
                    if (selector != 5) {
                        if (selector != 6) {
                            return null;
                        }
                        return zzafm.zzB(zzanq.class);
                    }
                    return zzl;
                }
                return new zzanp(null);
            }
            return new zzanq();
        }
        Object[] objects = {"", "", "", "", "", "", "", "", ""};
        return zzE(zzl, "", objects);
    }

    static {
        zzanq instance = new zzanq();
        zzl = instance;
        zzafm.zzD(zzanq.class, instance);
    }
}
