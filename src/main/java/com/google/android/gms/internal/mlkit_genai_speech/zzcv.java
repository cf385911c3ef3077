/*
 * Message with a single slot zzd that holds one of several message types, tagged by zzb, and
 * filled through the zzci builder from zza. Setting a value overwrites the slot and its tag
 * together, so only the last zzd or zze call survives.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

import java.util.Objects;

public final class zzcv extends zzafm implements zzagq {
    static final zzcv zzf;
    private Object zzd;
    /**
     * 0 means nothing is set; 1 marks a zzco and 2 a zzcq in zzd.
     */
    private int zzb = 0;
    /**
     * Starts at 2 until the storing branch records 0 or 1 by whether arg1 is null; code 1 returns
     * it.
     */
    private byte zze = 2;

    static {
        zzf = new zzcv();
        zzafm.zzD(zzcv.class, zzf);
    }

    private zzcv() {
    }

    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 0) {
            return this.zze;
        }

        if (i == 2) {
            // Lists five message classes, zzco, zzcq, zzck, zzcm and zzcu, more than the two the
            // setters here accept.
            return zzafm.zzE(zzcv.zzf, "", new Object[]{"", "", zzco.class, zzcq.class, zzck.class, zzcm.class, zzcu.class});
        }

        if (i == 3) {
            return new zzcv();
        }

        if (i == 4) {
           return new zzci(null);
        }

        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzcv.class);
            }
            this.zze = (arg1 == null) ? (byte) 0 : (byte) 1;
            return null;
        }
        return zzcv.zzf;
    }

    public static zzci zza() {
        return (zzci) zzcv.zzf.zzy();
    }

    /**
     * For example, zzd(x) then zze(y) leaves zzd holding y with zzb at 2, and x is dropped.
     */
    final void zzd(zzco value) {
        Objects.requireNonNull(value);
        zzd = value;
        zzb = 1;
    }

    final void zze(zzcq value) {
        Objects.requireNonNull(value);
        zzd = value;
        zzb = 2;
    }

    public static zzcv zzc() {
        return zzf;
    }
}
