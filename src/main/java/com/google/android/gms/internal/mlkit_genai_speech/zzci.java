/*
 * Builder for zzcv that fills its single either-or slot: zza stores a zzco as case 1 and zzb a
 * zzcq as case 2, each replacing what the other set.
 */
package com.google.android.gms.internal.mlkit_genai_speech;

public final class zzci extends zzafg implements zzagq {
    zzci(byte[] bArr) {
        super(zzcv.zzf);
    }

    public final zzci zza(zzco value) {
        // zzk runs before each write to the message in zza.
        zzk();
        ((zzcv) zza).zzd(value);
        return this;
    }

    public final zzci zzb(zzcq value) {
        zzk();
        ((zzcv) zza).zze(value);
        return this;
    }

    // Not meant to be called; always fails.
    private zzci() {
        super(null);
        throw null;
    }
}
