package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzanf extends zzafj implements zzagq {
    static final zzanf zzi;
    private int zzd;
    private int zze;
    private zzaqj zzf;
    private boolean zzg;
    private byte zzh = 2;

    private zzanf() {}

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
                                // Method 2, and any code outside 1 to 7, ends here: null input
                                // stores 0, anything else stores 1, and null is returned. The
                                // starting value 2 is never written back by this branch.
                                this.zzh = input == null ? (byte) 0 : (byte) 1;
                                return null;
                            }
                            return zzafm.zzB(zzanf.class);
                        }
                        return zzi;
                    }
                    return new zzand(null);
                }
                return new zzanf();
            }
            Object[] objects = {"", "", zzane.zza, "", ""};
            return zzE(zzi, "", objects);
        }
        // Method 1 gives selector 0 and lands here, returning the current flag, which is 2 until
        // the branch above runs.
        return Byte.valueOf(this.zzh);
    }

    static {
        zzanf instance = new zzanf();
        zzi = instance;
        zzafm.zzD(zzanf.class, instance);
    }
}
