/*
 * Holds an int and two strings, both set in the constructor so neither starts null; zzf is the
 * static default instance, op 5 yields a zzek, and zzeo's op 3 array names zzel.class, tying this
 * type to zzeo.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzel extends zzafm implements zzagq {
    static final zzel zzf;
    private int zzb;
    private String zzd;
    private String zze;

    private zzel() {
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
                return new zzel();
            }
            case 4: {
                return new zzek((byte[]) null);
            }
            case 5: {
                return zzf;
            }
            case 6: {
                return zzel.zzB(zzel.class);
            }
        }
    }

    static {
        zzel.zzD(zzel.class, zzf = new zzel());
    }
}
