/*
 * Message with two strings, a zzaiz reference and an int, plus a cached byte that code 1 returns;
 * codes 3 to 7 give schema, new instance, zzce builder, default and the zzB result.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzcf extends zzafm implements zzagq {
    static final zzcf zzh;
    private int zzb;
    private String zze = "";
    private String zzf = "";
    private zzaiz zzd;
    /**
     * Starts at 2, which the storing branch never writes, so 2 shows that no 0 or 1 result has
     * been stored yet.
     */
    private byte zzg = 2;

    static {
        zzh = new zzcf();
        zzafm.zzD(zzcf.class, zzh);
    }

    private zzcf() {
    }

    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 0) {
            return this.zzg;
        }

        if (i == 2) {
            return zzafm.zzE(zzcf.zzh, "", new Object[]{"", "", "", ""});
        }

        if (i == 3) {
            return new zzcf();
        }

        if (i == 4) {
            return new zzce(null);
        }

        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzcf.class);
            }

            // Any code other than 1 and 3 to 7 records 1 when arg1 is non-null and 0 when it is
            // null, then returns null.
            this.zzg = (arg1 == null) ? (byte) 0 : (byte) 1;
            return null;
        }
        return zzcf.zzh;
    }
}
