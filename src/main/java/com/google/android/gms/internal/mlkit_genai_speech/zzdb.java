/*
 * Message with an int, a string that starts empty and a boolean, offering only the runtime
 * operations in zzb; zzda is its builder.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzdb extends zzafm implements zzagq {
    static final zzdb zzf;

    private int zzb;
    private String zzd = "";
    private boolean zze;

    static {
        zzf = new zzdb();
        zzafm.zzD(zzdb.class, zzf);
    }
    private zzdb() {
    }
    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 2) {
            // Code 3 gives zzE the default instance zzf and a three-entry array.
            return zzafm.zzE(zzdb.zzf, "", new Object[]{"", "", ""});
        }
        if (i == 3) {
            return new zzdb();
        }
        if (i == 4) {
            return new zzda(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzdb.class);
            }
            return null;
        }
        return zzdb.zzf;
    }
}
