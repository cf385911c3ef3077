/*
 * Holds an int plus references to a zzeo and a zzas, which the constructor leaves null, and a
 * default instance zzf built in the static initializer; the zzb dispatch returns zzf on op 6, a
 * zzeh on op 5 and a new zzei on op 4.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzei extends zzafm implements zzagq {
    static final zzei zzf;
    private int zzb;
    private zzeo zzd;
    private zzas zze;

    private zzei() {
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", ""};
                return zzE(zzf, "", objects);
            }
            case 3: {
                return new zzei();
            }
            case 4: {
                return new zzeh((byte[]) null);
            }
            case 5: {
                return zzf;
            }
            case 6: {
                return zzei.zzB(zzei.class);
            }
        }
    }

    static {
        zzei.zzD(zzei.class, zzf = new zzei());
    }
}
