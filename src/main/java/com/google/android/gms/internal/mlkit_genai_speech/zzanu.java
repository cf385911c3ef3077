package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanu extends zzafm implements zzagq {
    static final zzanu zzi;
    private int zzb;
    private zzamh zze;
    private zzaon zzf;
    private zzamp zzg;
    private zzapt zzh;
    private zzafw zzd = zzK();

    private zzanu() {}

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
                        return zzafm.zzB(zzanu.class);
                    }
                    return zzi;
                }
                return new zzant(null);
            }
            return new zzanu();
        }
        Object[] objects = {"", "", zzaox.class, "", "", "", ""};
        return zzE(zzi, "", objects);
    }

    static {
        // zzi is assigned before zzafm.zzD is called, so anything reached from that call already
        // sees it set.
        zzanu instance = new zzanu();
        zzi = instance;
        zzafm.zzD(zzanu.class, instance);
    }
}
