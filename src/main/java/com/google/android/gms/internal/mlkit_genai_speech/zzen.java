/*
 * Holds an int and two strings set in the constructor; zzeo's op 3 array names zzen.class at two
 * positions, so two entries of zzeo refer to this type, and op 5 here yields a zzem seeded with
 * the default instance zzf.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzen extends zzafm implements zzagq {
    static final zzen zzf;
    private int zzb;
    private String zzd;
    private String zze;

    private zzen() {
        this.zzd = "";
        this.zze = "";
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
                return new zzen();
            }
            case 4: {
                return new zzem((byte[]) null);
            }
            case 5: {
                return zzf;
            }
            case 6: {
                return zzen.zzB(zzen.class);
            }
        }
    }

    static {
        zzen.zzD(zzen.class, zzf = new zzen());
    }
}
