/*
 * Same shape as zzec: an int and a string, the string assigned in the constructor so it starts
 * non-null, a default instance zze built statically, and a zzb dispatch whose op 5 yields a zzed
 * and op 7 defers to zzB.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzee extends zzafm implements zzagq {
    static final zzee zze;
    private int zzb;
    private String zzd;

    private zzee() {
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
                return new zzee();
            }
            case 4: {
                return new zzed((byte[]) null);
            }
            case 5: {
                return zze;
            }
            case 6: {
                return zzee.zzB(zzee.class);
            }
        }
    }

    static {
        zzee.zzD(zzee.class, zze = new zzee());
    }
}
