/*
 * Defines a type with one shared default instance, set up in the static block, whose zzb override
 * turns operation codes into that instance, new instances, zzamq objects, or a zzE result over an
 * array naming zzamt.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzamr extends zzafm implements zzagq {
    static final zzamr zze;
    private Object zzd;
    private int zzb = 0;

    private zzamr() {}

    // Returns the object for the requested operation code.
    @Override
    protected final Object zzb(int method, Object input, Object extra) {
        // The code is shifted down by one. Method 3 becomes selector 2 and builds the zzE result.
        // Methods 1 and 2, and any code outside 3 to 7, return null.
        int selector = method - 1;
        if (selector != 2) {
            if (selector != 3) {
                if (selector != 4) {
                    if (selector != 5) {
                        if (selector != 6) {
                            return null;
                        }
                        return zzafm.zzB(zzamr.class);
                    }
                    return zze;
                }
                return new zzamq(null);
            }
            return new zzamr();
        }
        Object[] objects = {"", "", zzamt.class, zzamt.class};
        return zzE(zze, "", objects);
    }

    static {
        zzamr instance = new zzamr();
        zze = instance;
        zzafm.zzD(zzamr.class, instance);
    }
}
