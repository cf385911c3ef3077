/*
 * Holds an int and a string that the constructor sets so it never starts null; zze is the static
 * default instance, passed to zzE on op 3 and returned on op 6, and the op 5 case builds a zzeb
 * seeded with it.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzec extends zzafm implements zzagq {
    static final zzec zze;
    private int zzb;
    private String zzd;

    private zzec() {
        this.zzd = "";
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", ""};
                return zzE(zze,
                        "", objects);
            }
            case 3: {
                return new zzec();
            }
            case 4: {
                return new zzeb((byte[]) null);
            }
            case 5: {
                return zze;
            }
            case 6: {
                return zzec.zzB(zzec.class);
            }
        }
    }

    static {
        zzec.zzD(zzec.class, zze = new zzec());
    }
}
