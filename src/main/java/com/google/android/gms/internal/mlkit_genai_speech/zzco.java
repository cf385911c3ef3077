/*
 * Message holding a zzai, two ints filled from zzajb and zzl values, two strings, a boolean, a
 * zzafw field and a zzau, built through the zzcn builder. Each setter stores a value and sets its
 * own bit in zzb, so the bits record which fields have been written.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

import java.util.Objects;

public final class zzco extends zzafm implements zzagq {
    static final zzco zzm;
    /**
     * Bits: 1 for zzd, 2 for zze, 4 for zzf, 8 for zzh, 16 for zzi; after zzc and zze it reads 1|4
     * = 5.
     */
    private int zzb;
    private zzai zzd;
    private int zze;
    private boolean zzj;
    private String zzf = "";
    private zzafw zzg;
    private zzau zzi;
    private int zzh;
    private byte memoizedIsInitialized = 2;
    private String zzk = "";

    static {
        zzm = new zzco();
        zzafm.zzD(zzco.class, zzm);
    }

    private zzco() {
        this.zzg = zzK();
    }

    // Serves the message runtime's numbered operations.
    @Override
    protected final Object zzb(int methodToInvoke, Object arg1, Object arg2) {
        final int i = methodToInvoke - 1;
        if (i == 0) {
            return this.memoizedIsInitialized;
        }
        if (i == 2) {
            // The array carries zzajb.zzb() and zzl.zzb() among its entries, the same two types
            // whose numbers zzd and zzf store.
            return zzafm.zzE(zzco.zzm, "", new Object[]{"", "", "", zzajb.zzb(), "", "", "", zzl.zzb(), "", "", ""});
        }
        if (i == 3) {
            return new zzco();
        }
        if (i == 4) {
            return new zzcn(null);
        }
        if (i != 5) {
            if (i == 6) {
                return zzafm.zzB(zzco.class);
            }
            // Codes other than 1 and 3 to 7 store 1 or 0 by whether arg1 is non-null, replacing
            // the starting 2 that code 1 returns.
            this.memoizedIsInitialized = (arg1 == null) ? (byte) 0 : (byte) 1;
            return null;
        }
        return zzco.zzm;
    }

    public static zzcn zza() {
        return (zzcn) zzco.zzm.zzy();
    }

    final void zzc(zzai audioConfig) {
        // A null argument throws before any field or bit changes.
        Objects.requireNonNull(audioConfig);
        this.zzd = audioConfig;
        int i = zzb;
        zzb = i | 1;
    }

    final void zze(String value) {
        Objects.requireNonNull(value);
        zzb |= 4;
        zzf = value;
    }

    final void zzg(zzau value) {
        Objects.requireNonNull(value);
        zzi = value;
        zzb |= 16;
    }

    final void zzd(zzajb encoding) {
        // Stores the number from zza(), not the zzajb object itself.
        this.zze = encoding.zza();
        zzb |= 2;
    }

    /**
     * Stores the number from zza() as zzh; a null zzl throws before bit 8 is set.
     */
    final void zzf(zzl sampleRate) {
        this.zzh = sampleRate.zza();
        zzb |= 8;
    }
}
