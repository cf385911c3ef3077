/*
 * Defines a final type with one shared instance zze, which zzb returns for code 6 and zzc always
 * returns. zzb also reports and records the byte zzd.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzail extends zzafj implements zzagq {
    static final zzail zze = new zzail();
    /**
     * Starts at 2; the default branch of zzb replaces it with 0 when arg0 is null and 1 otherwise,
     * and code 1 returns its current value.
     */
    private byte zzd = 2;

    static {
        zzafm.zzD(zzail.class, zze);
    }

    private zzail() {
    }

    // Dispatches the generated-message operation selected by methodId.
    @Override
    protected final Object zzb(int methodId, Object arg0, Object arg1) {
        switch (methodId) {
            case 1:
                return zzd;
            case 3:
                return zzE(zze, "", null);
            case 4:
                return new zzail();
            case 5:
                return new zzaik(null);
            case 6:
                return zze;
            case 7:
                return zzafm.zzB(zzail.class);
            default:
                zzd = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    public static zzail zzc() {
        return zze;
    }
}
