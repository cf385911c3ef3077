/*
 * Holds four ints with default instance zzg; in the inherited zzb dispatch op 3 passes zzg and an
 * array ending in zzdz.zza to zzE, op 4 builds a new zzea, op 5 a zzdy, op 6 returns zzg and op 7
 * defers to zzB.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzea extends zzafm implements zzagq {
    static final zzea zzg;
    private int zzb;
    private int zzd;
    private int zze;
    private int zzf;

    private zzea() {
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", "", "", "", zzdz.zza};
                return zzE(zzg,
                        "", objects);
            }
            case 3: {
                return new zzea();
            }
            case 4: {
                return new zzdy((byte[]) null);
            }
            case 5: {
                return zzg;
            }
            case 6: {
                return zzea.zzB(zzea.class);
            }
        }
    }

    static {
        zzea.zzD(zzea.class, zzg = new zzea());
    }
}
