/*
 * Defines a final type shaped like zzail, with a shared instance zze and a byte zzd. zzd starts at
 * 2 and is set to 0 or 1 by zzb's default branch. A static block links this type to zzail.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzain extends zzafj implements zzagq {
    static final zzain zze = new zzain();
    private byte zzd = 2;

    static {
        zzafm.zzD(zzain.class, zze);
        // Calling zzail.zzc() forces zzail's class initialization first, so zzail's shared
        // instance exists before zzF receives it.
        zzafm.zzF(zzail.zzc(), zze, zze, null, 29829655, zzahx.MESSAGE, zzain.class);
    }

    private zzain() {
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
                return new zzain();
            case 5:
                return new zzaim(null);
            case 6:
                return zze;
            case 7:
                return zzafm.zzB(zzain.class);
            default:
                zzd = arg0 == null ? (byte) 0 : (byte) 1;
                return null;
        }
    }

    public static zzain zzc() {
        return zze;
    }
}
