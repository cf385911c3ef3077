/*
 * Message with two strings, an int and a zzafw field, offering only the runtime operations in zzb;
 * its builder is zzcg.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzch extends zzafm implements zzagq {
    static final zzch zzg;
    private String zzd = "";
    private String zze = "";
    private int zzb;
    private zzafw zzf;

    static {
        zzg = new zzch();
        zzafm.zzD(zzch.class, zzg);
    }

    private zzch() {
        // Runs for every instance, the default one in the static block included, so zzf is always
        // set from zzK().
        this.zzf = zzK();
    }

    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        // Code 3 hands the default instance and a four-entry array to zzE.
        if (i == 2) {
            return zzafm.zzE(zzch.zzg, "", new Object[]{"", "", "", ""});
        }
        if (i == 3) {
            return new zzch();
        }
        if (i == 4) {
            return new zzcg(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzch.class);
            }
            return null;
        }
        return zzch.zzg;
    }
}
