/*
 * Holds only a zzafw field, filled from zzK in the constructor; zzb's op 3 passes the default
 * instance zzd and an array naming zzj.class to zzE, op 5 yields a zzef and op 6 returns zzd
 * itself.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzeg extends zzafm implements zzagq {
    static final zzeg zzd;
    private zzafw zzb;

    private zzeg() {
        this.zzb = zzK();
    }

    @Override
    protected final Object zzb(int op, Object a, Object b) {
        switch (op - 1) {
            default: {
                return null;
            }
            case 2: {
                Object[] objects = new Object[]{"", zzj.class};
                return zzE(zzd,
                        "", objects);
            }
            case 3: {
                return new zzeg();
            }
            case 4: {
                return new zzef((byte[]) null);
            }
            case 5: {
                return zzd;
            }
            case 6: {
                return zzeg.zzB(zzeg.class);
            }
        }
    }

    static {
        zzeg.zzD(zzeg.class, zzd = new zzeg());
    }
}
