package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzamt extends zzafm implements zzagq {
    static final zzamt zzf;
    private int zzb;
    private boolean zze;
    /**
     * Set from zzK() at construction, so each new instance, the default included, starts with a
     * non-null list.
     */
    private zzafw zzd = zzK();

    private zzamt() {}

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
                        return zzafm.zzB(zzamt.class);
                    }
                    return zzf;
                }
                return new zzams(null);
            }
            return new zzamt();
        }
        Object[] objects = {"", "", zzaml.class, ""};
        return zzE(zzf, "", objects);
    }

    static {
        zzamt instance = new zzamt();
        zzf = instance;
        zzafm.zzD(zzamt.class, instance);
    }
}
