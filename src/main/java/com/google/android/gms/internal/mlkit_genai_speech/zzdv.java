/*
 * Holds one int and one boolean with default instance zze, built in the static initializer; the
 * inherited zzb dispatch returns zze for op 6, a fresh zzdv for op 4, a zzdu for op 5, and passes
 * zze with a two-entry array to zzE for op 3.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdv extends zzafm implements zzagq {
    static final zzdv zze;
    private int zzb;
    private boolean zzd;

    private zzdv() {
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", ""};
                return zzE(zze, "", objects);
            }
            case 3: {
                return new zzdv();
            }
            case 4: {
                return new zzdu((byte[]) null);
            }
            case 5: {
                return zze;
            }
            case 6: {
                return zzdv.zzB(zzdv.class);
            }
        }
    }

    static {
        zzdv.zzD(zzdv.class, zze = new zzdv());
    }
}
